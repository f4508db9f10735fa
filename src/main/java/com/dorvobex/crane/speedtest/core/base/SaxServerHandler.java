/*
 * Turns a server-list XML document into Server objects, one for each "server" element, filled from
 * that element's attributes. The parser calls startDocument first, which creates the list. Then
 * startElement builds the current server and endElement appends it to the list. When a Client is
 * supplied, each server also gets its distance from the client's coordinates. Read getServers only
 * after parsing; before startDocument runs it returns null.
 */
package com.dorvobex.crane.speedtest.core.base;

import android.location.Location;

import com.dorvobex.crane.speedtest.core.getIP.Client;
import com.dorvobex.crane.speedtest.core.getIP.Server;
import com.dorvobex.crane.speedtest.core.log.LogUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxServerHandler extends DefaultHandler {
    private final static String TAG = "SaxServerHandler";
    /**
     * Replaced by a new list at each startDocument, so a reused handler starts each parse empty.
     */
    private ArrayList<Server> servers;
    /**
     * Each characters callback overwrites this, so it holds only the most recent text run.
     */
    private String content;
    /**
     * The server whose element is open; startElement sets it and endElement adds it to the list.
     */
    private Server server;
    /**
     * May be null, in which case servers keep no distance.
     */
    private Client client;

    public SaxServerHandler(Client client) {
        this.client = client;
    }

    public ArrayList<Server> getServers() {
        return servers;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        servers = new ArrayList<Server>();
        LogUtil.i(TAG, "----------Start Parse Document----------");
    }

    @Override
    public void endDocument() throws SAXException {
        LogUtil.i(TAG, "----------End Parse Document----------");
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // A parser may split one text node across several callbacks, and each call replaces the
        // earlier text.
        content = new String(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // localName is only filled when the parser is namespace-aware, which XmlParser sets on its
        // factory.
        if ("server".equals(localName)) {
            server = new Server();
            server.setUrl(attributes.getValue("url"));
            server.setLat(attributes.getValue("lat"));
            server.setLon(attributes.getValue("lon"));
            server.setName(attributes.getValue("name"));
            server.setCountry(attributes.getValue("country"));
            server.setCc(attributes.getValue("cc"));
            server.setSponsor(attributes.getValue("sponsor"));
            server.setId(attributes.getValue("id"));
            server.setHost(attributes.getValue("host"));
            server.setPing(-1);
            // Both coordinate pairs are parsed from strings; Location.distanceBetween writes the
            // distance in meters into results[0].
            if (client != null) {
                float results[] = new float[1];
                Location.distanceBetween(
                        Double.parseDouble(server.getLat()),
                        Double.parseDouble(server.getLon()),
                        Double.parseDouble(client.getLat()),
                        Double.parseDouble(client.getLon()),
                        results);
                server.setDistance(results[0]);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        // A server joins the list only once its closing tag is reached.
        if ("server".equals(localName)) {
            servers.add(server);
        }
    }
}
