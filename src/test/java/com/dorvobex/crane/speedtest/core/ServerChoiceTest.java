package com.dorvobex.crane.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cv.media.c.speed_test.StandInTest;
import com.dorvobex.crane.speedtest.core.config.SpeedtestConfig;
import com.dorvobex.crane.speedtest.core.getIP.Server;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server-choice stage alone (test order "IP") with each source of servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest extends StandInTest {

    private String chosenServer(SpeedtestManager manager) throws InterruptedException {
        // The exact events string checks the stage order as well as that no other stage ran; the
        // name comes from the result of the final done callback.
        Recorder recorder = run(manager);
        assertEquals("ip ping server done", String.join(" ", recorder.events));
        return recorder.result.getServer().getName();
    }

    private SpeedtestConfig config() {
        SpeedtestConfig config = new SpeedtestConfig();
        // A fresh config each time, so the settings of one run don't leak into another.
        config.setTestOrder("IP");
        return config;
    }

    @Test
    public void downloadedListIsCachedForSevenDays() throws Exception {
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app, config(), testPoint());
        // The first run downloads the list once, saves it under the files dir and stores the save
        // time in milliseconds under "time".
        assertEquals("Stand-in 5", chosenServer(manager));
        assertEquals(1, server.getListRequests());
        assertTrue(new File(app.getFilesDir(), Constant.speedtestFileName).isFile());
        long saved = app.getSharedPreferences(Constant.speedtestSp, Context.MODE_PRIVATE).getLong("time", 0);
        assertTrue(System.currentTimeMillis() - saved < 60000);

        // The second run reads the saved file, so the request count stays at 1.
        assertEquals("Stand-in 5", chosenServer(manager));
        assertEquals(1, server.getListRequests());

        // Back-dating the save by 8 days puts it past the 7-day limit in the test's name, so the
        // list is fetched again: 2 requests.
        app.getSharedPreferences(Constant.speedtestSp, Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        assertEquals("Stand-in 5", chosenServer(manager));
        assertEquals(2, server.getListRequests());

        // A saved file that doesn't parse as a list is also replaced by a new download: 3
        // requests.
        Files.write(new File(app.getFilesDir(), Constant.speedtestFileName).toPath(), "not a list".getBytes());
        assertEquals("Stand-in 5", chosenServer(manager));
        assertEquals(3, server.getListRequests());
    }

    @Test
    public void localListFileIsChosenFromWithoutDownload() throws Exception {
        File list = new File(app.getCacheDir(), "servers.xml");
        // This fetch of three servers is itself the one counted request, so the expected count of
        // 1 means the manager downloaded nothing.
        try (InputStream in = new URL(server.getBaseUrl() + "/speedtest-servers?count=3").openStream()) {
            Files.copy(in, list.toPath());
        }
        SpeedtestConfig config = config();
        config.setSpeedtestServerUrl(list.getPath());

        assertEquals("Stand-in 3", chosenServer(SpeedtestManager.getSpeedtestManager(app, config, testPoint())));
        assertEquals(1, server.getListRequests());
    }

    @Test
    public void serversOfTheConfigAreTheOnlyOnesPinged() throws Exception {
        ArrayList<Server> servers = new ArrayList<>();
        // Servers s6 and s2 are given in that order, and "given 6" is expected; the count of 0
        // shows that no list is downloaded when the config names servers.
        for (int k : new int[]{6, 2}) {
            Server given = new Server();
            given.setName("given " + k);
            given.setUrl(server.getBaseUrl() + "/s" + k + "/upload.php");
            servers.add(given);
        }
        SpeedtestConfig config = config();
        config.setServerList(servers);

        assertEquals("given 6", chosenServer(SpeedtestManager.getSpeedtestManager(app, config, testPoint())));
        assertEquals(0, server.getListRequests());
    }

    @Test
    public void commaSeparatedServerPathGivesEveryListOrTheGivenServers() throws Exception {
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app, config(), testPoint(
                "/speedtest-servers?count=1," + server.getBaseUrl() + "/speedtest-servers?count=3", "/speedtest-config", 1000, 0));
        assertEquals("Stand-in 3", chosenServer(manager));
        assertEquals(2, server.getListRequests());

        ArrayList<Server> servers = new ArrayList<>();
        servers.add(new Server());
        servers.get(0).setName("given");
        servers.get(0).setUrl(server.getBaseUrl() + "/s6/upload.php");
        SpeedtestConfig config = config();
        config.setServerList(servers);
        // The same manager is given a new config, and its one given server must now win over the
        // lists.
        manager.setSpeedtestConfig(config);
        assertEquals("given", chosenServer(manager));
    }

    @Test
    public void listOfFewerThanSixServersStillGivesAServer() throws Exception {
        // Four servers, fewer than the default six, must still give a choice: the last one.
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app, config(),
                testPoint("/speedtest-servers?count=4", "/speedtest-config", 1000, 0));
        assertEquals("Stand-in 4", chosenServer(manager));
    }
}
