/*
 * Picks the download server with the lowest measured ping for a speed test and reports it through
 * abstract callbacks that a subclass supplies. If the config gives a server list, start pings that
 * list directly. Otherwise it first gathers servers: from a configured path, from a cached XML
 * file younger than seven days, or else by downloading each comma-separated list URL
 * asynchronously, caching it and parsing it. Parsed servers collect in mServerAll until the count
 * of parsed lists equals the number of list URLs, and then the five nearest by distance are
 * pinged. A latch holds the calling thread until every ping stream has finished or failed; servers
 * without a positive ping are dropped, and the fastest remaining one goes to onProgress.
 */
package com.dorvobex.crane.speedtest.core.download;

import com.dorvobex.crane.speedtest.core.Constant;
import com.dorvobex.crane.speedtest.core.base.Utils;
import com.dorvobex.crane.speedtest.core.base.XmlParser;
import com.dorvobex.crane.speedtest.core.config.SpeedtestConfig;
import com.dorvobex.crane.speedtest.core.getIP.Client;
import com.dorvobex.crane.speedtest.core.getIP.Server;
import com.dorvobex.crane.speedtest.core.log.LogUtil;
import com.dorvobex.crane.speedtest.core.ping.PingStream;
import com.dorvobex.crane.speedtest.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class GetBestDownload {
    
    private final String TAG = "GetBestDownload";
    /**
     * Every server parsed from all lists, sorted by distance only when no preset candidate list
     * exists.
     */
    private ArrayList<Server> mServerAll;
    /**
     * Candidate servers to ping; it is either the config's list, used as given, or filled from the
     * nearest entries of mServerAll.
     */
    private ArrayList<Server> mServerClosest;
    private String path;
    private Client client;
    /**
     * Number of comma-separated list URLs in path; parsing is complete when parseDoneNum reaches
     * this value.
     */
    private int serverListNum;
    /**
     * Created fresh for each round of ping tests and counted down by each ping stream's onDone or
     * onError.
     */
    private CountDownLatch latch;
    private SpeedtestConfig config;
    private String mSpeedtestServerUrl;
    
    /**
     * Shared by all ping streams and overwritten on each pong; the per-server values are copied
     * into the Server objects.
     */
    private double ping = -1;
    private double jitter = -1;
    private int pingDone = 0;
    /**
     * Number of lists parsed so far; it is changed from the download callback threads, so it is
     * updated under the instance lock.
     */
    private int parseDoneNum;
    
    public GetBestDownload(SpeedtestConfig config,String serverPath,Client client){
        this.config = config;
        mSpeedtestServerUrl = config.getSpeedtestServerUrl();
        this.path = serverPath;
        this.client = client;
        mServerAll = new ArrayList<>();
        // A non-null server list from the config makes start skip loading and parsing entirely and
        // ping those servers instead.
        if (config.getServerList() != null){
            mServerClosest = config.getServerList();
        } else {
            mServerClosest = new ArrayList<>();
        }
    }
    
    public void start(){
        // For example, "a,b" gives serverListNum 2, so getClosestServers waits for two parsed
        // lists.
        String[] paths = path.split(",");
        serverListNum = paths.length;
        parseDoneNum = 0;
        if (mServerClosest != null && mServerClosest.size() > 0) {
            getClosestServers();
        } else {
            getBestURL(path,client);
        }
    }
    
    private void getBestURL(String url,Client client){
        long currentTime = System.currentTimeMillis();
        long savedTime = Constant.getInstance().getServerListSavedTime();
        // A configured server URL longer than one character takes priority over both the cache and
        // the network, and it is parsed as a file.
        if (mSpeedtestServerUrl != null && mSpeedtestServerUrl.length() > 1){
            parseServer(null,client,true);
        } else if (savedTime != 0 && currentTime - savedTime < 604800000L && Utils.fileIsExists(Constant.getInstance().getFileDir() + "/" + Constant.speedtestFileName)){
            /**
             * speedtest-servers-static.xml不过期
             * 直接读缓存数据
             */
            parseServer(null,client,true);
        } else {
            /**
             * speedtest-servers-static.xml过期,用新的客户端请求speedtest-servers-static.xml
             */
            getLatestLists(url);
        }
    }
    
    /**
     * Each comma-separated list URL is downloaded on its own and counts as one list.
     */
    private void getLatestLists(String urls){
        for (String listUrl : urls.split(",")) {
            getLatestList(listUrl);
        }
    }
    
    private void getLatestList(String url){
        // A new client is built for each list URL; the custom SSL socket factory is applied only
        // when HttpUtils supplies a context.
        OkHttpClient.Builder oBuilder = new OkHttpClient.Builder();
        SSLContext sslContext = HttpUtils.getSslContext();
        if (sslContext != null){
            oBuilder.sslSocketFactory(sslContext.getSocketFactory(),HttpUtils.getX509TrustManager());
        }
        OkHttpClient okHttpClient = oBuilder
                .build();
        
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        // The request runs asynchronously, so parsing and the later ping round happen on the
        // OkHttp callback thread, not on the caller of start.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i(TAG,"getBestUrl onFailure: ");
                onError(e.toString());
                e.printStackTrace();
            }
    
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG,"getBestURL onResponse ");
                // A non-success status closes the response and reports the error without saving or
                // parsing, so this list is not added to the count.
                if (!response.isSuccessful()) {
                    response.close();
                    onError("getLatestList failed, HTTP " + response.code());
                    return;
                }
                
                //保存服务器列表到本地
                String response_ret = null;
                try {
                    // The whole body is read into memory, because it is both written to the cache
                    // file and parsed from the same string.
                    response_ret = response.body().string();
                } catch (java.net.SocketTimeoutException e){
                    onError("getLatestList failed ");
                    LogUtil.i(TAG,"getLatestList failed ,socket time out");
                    return;
                }
                // Caching happens before parsing, so the file is written even if the XML later
                // proves invalid.
                saveFile(response_ret,Constant.speedtestFileName);
                parseServer(response_ret,client,false);
            }
        });
    }
    
    private void parseServer(String response, Client client , boolean readFromFile){
        LogUtil.i(TAG,"parseServer readFromFile " + readFromFile);
        XmlParser parser = new XmlParser(){
            @Override
            public void onParseError(int code) {
                // Only code 2, the failure of a file read, triggers a fresh download; any other
                // code is ignored here.
                if (code == 2){
                    LogUtil.i(TAG,"parseDownloadServersFromFile failed");
                    // The failed read counts for nothing; the downloads that replace it count instead.
                    parseDoneNum = -1;
                    //更新服务器列表缓存数据
                    getLatestLists(path);
                }
            }
    
            @Override
            public void onError(String error) {
                //回调调用者
                GetBestDownload.this.onError(error);
            }
        };
        ArrayList<Server> servers = new ArrayList<>();
        if (readFromFile){
            // The file is the only list read, so it completes the count of lists.
            parseDoneNum = serverListNum - 1;
            if (mSpeedtestServerUrl != null && mSpeedtestServerUrl.length() > 1){
                // The configured URL is handed to the file parser as the source path, in place of
                // the cached file name.
                servers = parser.parseDownloadServersFromFile(mSpeedtestServerUrl,client);
            } else {
                servers = parser.parseDownloadServersFromFile(Constant.getInstance().getFileDir() + "/" + Constant.speedtestFileName, client);
            }
        } else {
            servers = parser.parseDownloadServers(response,client);
        }
        // getClosestServers runs only after every comma-separated list has been parsed; until then
        // the servers build up in mServerAll. Lists downloaded together are parsed on separate
        // callback threads, so each adds and counts under the lock.
        boolean allParsed;
        synchronized (this) {
            mServerAll.addAll(servers);
            parseDoneNum += 1;
            allParsed = parseDoneNum == serverListNum;
        }
        if (allParsed){
            getClosestServers();
        }
    }
    
    private Set<String> setSum = new HashSet<String>();
    private void getClosestServers(){
        /**
         * 如果未设置mServerClosest，取前5个服务器地址
         * 否则选取mServerClosest做ping测试
         */
        if (mServerClosest != null && mServerClosest.size() > 0) {
        
        } else {
            // Servers are sorted in ascending order of distance, so the first entries are the
            // nearest.
            Collections.sort(mServerAll, new Comparator<Server>() {
                @Override
                public int compare(Server o1, Server o2) {
                    return Double.compare(o1.getDistance(), o2.getDistance());
                }
            });
        
            // The closest five, or all of them when fewer were parsed.
            for (int i = 0; i < Math.min(5, mServerAll.size()); i++) {
                mServerClosest.add(mServerAll.get(i));
            }
        }
        if (mServerClosest != null && mServerClosest.size() > 0) {
            // One count for each server pinged; each ping stream counts down once on done or error.
            latch = new CountDownLatch(mServerClosest.size());
            for (int k = 0; k < mServerClosest.size(); k ++){
                String server = mServerClosest.get(k).getUrl();
                // Drops everything from the last slash onward, so the ping targets the directory
                // of the server URL rather than its file.
                server = server.substring(0,server.lastIndexOf("/"));
                pingTest(k,server);
            }
            try {
                // Blocks the current thread until every candidate's ping stream has counted down;
                // an interrupt reports an error instead of choosing a server.
                latch.await();
                getBestUrl();
            } catch (InterruptedException e) {
                onError("getBestList failed");
                e.printStackTrace();
            }
        } else {
            onError("getBestList failed mServerClosest is empty");
        }
    }
    
    private void getBestUrl(){
        // Servers with a ping of zero or below never recorded a pong value through onPong, so they
        // are removed before the sort and can't win.
        Iterator<Server> it = mServerClosest.iterator();
        while(it.hasNext()){
            Server x = it.next();
            if(x.getPing() <= 0){
                it.remove();
            }
        }
        Collections.sort(mServerClosest, new Comparator<Server>() {
            @Override
            public int compare(Server o1, Server o2) {
                return Double.compare(o1.getPing(), o2.getPing());
            }
        });
        // The list can be empty here if every candidate failed its ping.
        if (mServerClosest.size() <= 0){
            onError("getBestList failed mServerClosest is empty");
        } else {
            onProgress(mServerClosest.get(0));
        }
    }
    
    private void pingTest(int closestPosition,String path){
        LogUtil.d(TAG,"pingTest");
        final long start = System.currentTimeMillis();
        // Each candidate gets its own stream; its index is captured so that the results are
        // written back to the matching Server in mServerClosest.
        PingStream ps = new PingStream(path,5, "attempt-restart", 5000, 5000, -1, -1) {
            private double minPing = Double.MAX_VALUE;
            private double prevPing = 0;
            @Override
            public void onError(String err) {
                LogUtil.i(TAG,"Ping: FAILED (took "+(System.currentTimeMillis()-start)+"ms)");
                if (latch != null){
                    latch.countDown();
                }
            }
            
            @Override
            public boolean onPong(long ns) {
                // Converts nanoseconds to milliseconds; for example, 12500000 ns is 12.5 ms.
                double ms=ns/1000000.0;
                if(ms < minPing) minPing = ms;
                // The reported ping is the lowest round trip seen so far on this stream, not the
                // latest one.
                ping = minPing;
                // The first pong of each stream resets the shared jitter to 0, so the jitter from
                // a previously pinged server does not carry over.
                if(prevPing == 0) jitter = 0;
                else {
                    double j = Math.abs(ms - prevPing);
                    // A rise in jitter is followed faster than a fall: with jitter 2 and a new
                    // difference of 6, the result is 2×0.3+6×0.7 = 4.8; with a difference of 1, it
                    // is 2×0.8+1×0.2 = 1.8.
                    jitter = j > jitter ? (jitter * 0.3 + j * 0.7) : (jitter * 0.8 + j * 0.2);
                }
                prevPing = ms;
                mServerClosest.get(closestPosition).setPing(ping);
                mServerClosest.get(closestPosition).setJitter(jitter);
                return true;
            }
            
            @Override
            public void onDone() {
                if (latch != null){
                    latch.countDown();
                }
                LogUtil.d(TAG,"Ping: onDone");
            }
        };
        ps.join();
        LogUtil.i(TAG,"Ping: "+ping+" "+jitter+" (took "+(System.currentTimeMillis()-start)+"ms)");
    }
    
    /**
     * Returns null when the path is a directory, when the file is missing, or when it has no
     * lines; otherwise each line is returned with a trailing newline.
     */
    private String loadFile(String fileName){
        LogUtil.d(TAG,"loadFile " + Constant.getInstance().getFileDir() + "/" + fileName);
        String content = null;
        File file = new File(Constant.getInstance().getFileDir() + "/" + fileName);
        
        if (file.isDirectory()) {
            LogUtil.i(TAG,"The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;
                    while ((line = buffreader.readLine()) != null) {
                        content = (content == null ? "" : content) + line + "\n";
                    }
                    instream.close();
                }
            } catch (FileNotFoundException e) {
                LogUtil.i(TAG,"The File doesn't not exist.");
            } catch (IOException e) {
                LogUtil.i(TAG,e.getMessage());
            }
        }
        return content;
    }
    
    private void saveFile(InputStream inputStream , String filename) {
        LogUtil.d(TAG,"saveFile " + Constant.getInstance().getFileDir() + "/" + filename);
        // Creates the cache directory first if needed; a failed mkdirs is only logged, and the
        // open below then fails into the catch block.
        File file = (new File(Constant.getInstance().getFileDir()));
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.i(TAG,"Unable to create external cache directory");
            }
        }
        File targetfile = new File(Constant.getInstance().getFileDir() + "/" + filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(targetfile);
            int ch = 0;
            // Copies one byte at a time until end of stream, and onSaveDone fires only after a
            // full copy and flush.
            while ((ch = inputStream.read()) != -1) {
                os.write(ch);
            }
            os.flush();
            onSaveDone();
        } catch (Exception e) {
            LogUtil.i(TAG,"saveFile failed");
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.i(TAG,"saveFile Done");
    }
    
    
    private void saveFile(String response , String filename){
        LogUtil.i(TAG,"saveFile " + Constant.getInstance().getFileDir() + "/" + filename);
        // getBytes uses the platform default charset, so the file holds the response text encoded
        // in that charset.
        InputStream inputStream = new ByteArrayInputStream(response.getBytes());
        File file = (new File(Constant.getInstance().getFileDir()));
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.i(TAG,"Unable to create external cache directory");
            }
        }
        File targetfile = new File(Constant.getInstance().getFileDir() + "/" + filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(targetfile);
            int ch = 0;
            while ((ch = inputStream.read()) != -1) {
                os.write(ch);
            }
            os.flush();
            // Called only when the write and flush succeed; a failure is logged and no callback is
            // made.
            onSaveDone();
        } catch (Exception e) {
            LogUtil.i(TAG,"saveFile failed");
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.i(TAG,"saveFile Done");
    }
    
    public ArrayList<Server> getmServerClosest() {
        return mServerClosest;
    }
    
    /**
     * Replacing the list before start changes the path that start takes: a non-empty list is
     * pinged directly, while an empty one leads to the list being loaded first.
     */
    public void setmServerClosest(ArrayList<Server> mServerClosest) {
        this.mServerClosest = mServerClosest;
    }
    
    /**
     * Called after each successful write of the cache file, on whichever thread performed the
     * save.
     */
    public abstract void onSaveDone();
    public abstract void onError(String error);
    /**
     * Receives the candidate with the lowest positive ping once the whole ping round has finished.
     */
    public abstract void onProgress(Server server);
}
