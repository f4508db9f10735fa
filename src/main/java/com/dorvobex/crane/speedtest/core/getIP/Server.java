/*
 * A plain mutable holder with no checks. Position stays as text, while ping, jitter and distance
 * are doubles left at 0 until set.
 */
package com.dorvobex.crane.speedtest.core.getIP;

/**
 * A speed-test server from the server list: its upload url (whose folder holds the test files),
 * position and owner, with the ping, jitter and distance measured from the client.
 */
public class Server {

    /**
     * Speedtest takes this url up to its last "/" as the folder that the download and upload paths
     * are joined to.
     */
    private String url;

    private String lat;

    private String lon;

    private String name;

    private String country;

    private String cc;

    private String sponsor;

    private String id;

    private String host;

    /**
     * Read by Speedtest right after server choice and passed to onPingJitterUpdate together with
     * jitter and the server itself; the full test expects it above 0.
     */
    private double ping;

    private double jitter;

    private double distance;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    /**
     * Name and sponsor are what the example prints and the test checks for the chosen server.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public double getJitter() {
        return jitter;
    }

    public void setJitter(double jitter) {
        this.jitter = jitter;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
