package com.dorvobex.crane.speedtest.core.getIP;

/**
 * The testing device as the speed-test service sees it: its address and position.
 */
public class Client {

    private String ip;

    /**
     * Position kept as text from the client-info document; null when the attribute was missing.
     */
    private String lat;

    private String lon;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
