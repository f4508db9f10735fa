package com.dorvobex.crane.speedtest.core.serverSelector;

import org.json.JSONObject;

/**
 * Where a full test runs: server is the server-list URL (several joined by commas), getIpURL the
 * client-info URL, and dlURL, ulURL and pingURL the paths of the download file, the upload target
 * and the ping file inside the chosen server's folder.
 */
public class TestPoint {

    private final String name;
    private final String server;
    private final String dlURL;
    private final String ulURL;
    private final String pingURL;
    private final String getIpURL;

    /**
     * optString gives an empty string, never null, for a missing key.
     */
    public TestPoint(JSONObject json) {
        name = json.optString("name");
        server = json.optString("server");
        dlURL = json.optString("dlURL");
        ulURL = json.optString("ulURL");
        pingURL = json.optString("pingURL");
        getIpURL = json.optString("getIpURL");
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }
}
