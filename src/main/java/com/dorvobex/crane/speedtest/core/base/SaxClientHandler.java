/*
 * Keeps one Client for the handler's life. Each client element overwrites its three fields, so
 * with several elements the last wins, and an absent attribute becomes null.
 */
package com.dorvobex.crane.speedtest.core.base;

import com.dorvobex.crane.speedtest.core.getIP.Client;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a Client from the ip, lat and lon attributes of the client-info document's "client"
 * element.
 */
public class SaxClientHandler extends DefaultHandler {

    private Client client = new Client();

    public Client getClient() {
        return client;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Matches on localName, which a SAX parser fills only when it is namespace-aware;
        // otherwise the name may be empty and nothing is set.
        if ("client".equals(localName)) {
            client.setIp(attributes.getValue("ip"));
            client.setLat(attributes.getValue("lat"));
            client.setLon(attributes.getValue("lon"));
        }
    }
}
