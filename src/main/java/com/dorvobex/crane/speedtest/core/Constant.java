/*
 * Holds shared test state in one singleton that is created when the class loads, so getInstance
 * never returns null. SpeedtestManager writes the app files directory into it on each start, and
 * copies the saved server-list time into it before each run.
 */
package com.dorvobex.crane.speedtest.core;

public class Constant {

    public static final String speedtestFileName = "speedtest-servers-static.xml";
    public static final String speedtestSp = "speedtest";
    private long currentTime;
    private String fileDir = "";

    private long serverListSavedTime;

    public long getCurrentTime(){
        return currentTime;
    }

    public void setCurrentTime(long currentTime){
        this.currentTime = currentTime;
    }
    public long getServerListSavedTime(){
        return serverListSavedTime;
    }

    public void setServerListSavedTime(long serverListSavedTime){
        this.serverListSavedTime = serverListSavedTime;
    }

    private static Constant instance = new Constant();

    private Constant() {
    }

    public static Constant getInstance() {
        return instance;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }
}
