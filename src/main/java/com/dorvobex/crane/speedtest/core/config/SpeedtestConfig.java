package com.dorvobex.crane.speedtest.core.config;

import com.dorvobex.crane.speedtest.core.getIP.Server;

import java.util.ArrayList;

/**
 * Settings of a full test. The test order is a sequence of stages: I (client info), P (server
 * choice by ping), D (download), U (upload) and _ (a one-second pause).
 */
public class SpeedtestConfig {

    /**
     * Client info, server choice, pause, download, pause, upload. P needs the client from I, and D
     * and U need the server from P.
     */
    private String testOrder = "IP_D_U";

    /**
     * Path of a local server-list XML file to choose from; null: none.
     */
    private String speedtestServerUrl;

    /**
     * Servers to ping instead of a server list; null: none.
     */
    private ArrayList<Server> serverList;

    public String getTestOrder() {
        return testOrder;
    }

    public void setTestOrder(String testOrder) {
        this.testOrder = testOrder;
    }

    public String getSpeedtestServerUrl() {
        return speedtestServerUrl;
    }

    public void setSpeedtestServerUrl(String speedtestServerUrl) {
        this.speedtestServerUrl = speedtestServerUrl;
    }

    public ArrayList<Server> getServerList() {
        return serverList;
    }

    public void setServerList(ArrayList<Server> serverList) {
        this.serverList = serverList;
    }
}
