/*
 * Runs SAX parsing over XML text or a file, producing either a Client or a list of Server objects
 * through the two handlers. Each method builds its own namespace-aware parser and attaches the
 * empty entity resolver. It then parses with a fresh handler and reads the result from that
 * handler. Subclasses receive failures through onError and onParseError. The method itself still
 * returns a default value: a new empty Client or an empty list.
 */
package com.dorvobex.crane.speedtest.core.base;

import com.dorvobex.crane.speedtest.core.getIP.Client;
import com.dorvobex.crane.speedtest.core.getIP.Server;
import com.dorvobex.crane.speedtest.core.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class XmlParser {
    private final String TAG = "XmlParser";

    // Resolves every external entity to empty content so nothing outside the document is read.
    private static final EntityResolver NO_EXTERNAL_ENTITIES =
            (publicId, systemId) -> new InputSource(new StringReader(""));

    /**
     * Receives the exception's toString text from parseIp and parseDownloadServers.
     */
    public abstract void onError(String msg);

    /**
     * Called with 1 by parseDownloadServers and 2 by parseDownloadServersFromFile.
     */
    public abstract void onParseError(int type);

    /**
     * On a caught exception the empty Client created first is returned, since the assignment from
     * the handler is never reached.
     */
    public Client parseIp(String xml) {
        Client client = new Client();
        try {
            // Create a new SAX parser factory.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, so every parser fills the localName that the handlers match on.
            factory.setNamespaceAware(true);
            // Get the SAXParser instance.
            SAXParser parser = factory.newSAXParser();
            // Get the read XML Reader.
            XMLReader reader = parser.getXMLReader();
            // Set before parse so external entities declared in the document resolve to empty
            // text.
            reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            SaxClientHandler handler = new SaxClientHandler();
            reader.setContentHandler(handler);
            // Get the input source.
            InputSource inputSource = new InputSource(new StringReader(xml));//设置输入源
            // Start parsing.
            reader.parse(inputSource);
            client = handler.getClient();
        } catch (SAXException e1) {
            e1.printStackTrace();
            onError(e1.toString());
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
            onError(e2.toString());
        } catch (IOException e3) {
            e3.printStackTrace();
            onError(e3.toString());
        }
        return client;
    }

    /**
     * client is passed to the handler for per-server distances and may be null.
     */
    public ArrayList<Server> parseDownloadServers(String xml, Client client) {
        LogUtil.d(TAG, "XmlParser parseDownloadServers");
        ArrayList<Server> allServer = new ArrayList<Server>();
        try {
            // Create a new SAX parser factory.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Get the SAXParser instance.
            SAXParser parser = factory.newSAXParser();
            // Get the read XML Reader.
            XMLReader reader = parser.getXMLReader();
            reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // A new handler per call keeps the server list of one parse separate from another.
            SaxServerHandler handler = new SaxServerHandler(client);
            reader.setContentHandler(handler);
            // Get the input source.
            InputSource inputSource = new InputSource(new StringReader(xml));//设置输入源
            // Start parsing.
            reader.parse(inputSource);
            // Reached only when parse finishes without an exception; otherwise the empty list from
            // above is returned.
            allServer = handler.getServers();
        } catch (SAXException e1) {
            e1.printStackTrace();
            // The type code is reported before the message text.
            onParseError(1);
            onError(e1.toString());
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
            onParseError(1);
            onError(e2.toString());
        } catch (IOException e3) {
            e3.printStackTrace();
            onParseError(1);
            onError(e3.toString());
        }
        return allServer;
    }

    /**
     * Same flow as parseDownloadServers, but the XML comes from the file at path.
     */
    public ArrayList<Server> parseDownloadServersFromFile(String path, Client client) {
        LogUtil.d(TAG, "XmlParser parseDownloadServers");
        ArrayList<Server> allServer = new ArrayList<Server>();
        try {
            // Create a new SAX parser factory.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Get the SAXParser instance.
            SAXParser parser = factory.newSAXParser();
            // Get the read XML Reader.
            XMLReader reader = parser.getXMLReader();
            reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            SaxServerHandler handler = new SaxServerHandler(client);
            reader.setContentHandler(handler);
            // Get the input source.
            try (InputStream in = new FileInputStream(new File(path))) {
                InputSource inputSource = new InputSource(in);
                // Start parsing.
                reader.parse(inputSource);
            }
            allServer = handler.getServers();
        } catch (SAXException e1) {
            e1.printStackTrace();
            // The file path reports only the type code, with no onError message.
            onParseError(2);
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
            onParseError(2);
        } catch (IOException e3) {
            e3.printStackTrace();
            onParseError(2);
        }
        return allServer;
    }
}
