package com.cv.media.c.speed_test;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.cv.media.c.speed_test.ookla.OoklaSpeedTestManager;
import com.dorvobex.crane.speedtest.core.SpeedtestManager;
import com.dorvobex.crane.speedtest.core.TestResult;
import com.dorvobex.crane.speedtest.core.serverSelector.TestPoint;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import speedtestserver.SpeedTestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in speed-test server, in a fresh app whose user granted
 * the storage permission, as a new process would: with no SpeedtestManager yet.
 */
public abstract class StandInTest {

    protected SpeedTestServer server;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports the real one; the two
        // numbers are the client position that /speedtest-config answers with.
        server = new SpeedTestServer(0, 52.52, 13.40);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Nulling the static field means each test starts with no SpeedtestManager; if the field
        // is renamed, getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field singleton = SpeedtestManager.class.getDeclaredField("speedtestManager");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @After
    public void stopStandIn() {
        // The manager's run is stopped before the server, because a test that failed before its
        // run ended may leave that run going.
        SpeedtestManager.getSpeedtestManager(app).stopTest();
        server.stop();
    }

    /**
     * A test point on the stand-in; the download and upload are slowed to the given bytes a second.
     */
    protected TestPoint testPoint(String listPath, String ipPath, long downloadBytes, long rate) throws Exception {
        String base = server.getBaseUrl();
        return new TestPoint(new JSONObject()
                .put("name", "stand-in")
                .put("server", base + listPath)
                .put("getIpURL", base + ipPath)
                .put("dlURL", "random.jpg?size=" + downloadBytes + "&rate=" + rate)
                .put("ulURL", "upload.php?rate=" + 2 * rate)
                .put("pingURL", "latency.txt"));
    }

    protected TestPoint testPoint() throws Exception {
        // Defaults: 3,000,000 bytes at 2,000,000 bytes a second, so the paced download takes about
        // 1.5 s and uploads run at 4,000,000 bytes a second.
        return testPoint("/speedtest-servers", "/speedtest-config", 3000000, 2000000);
    }

    /**
     * Starts a full test and waits for its end.
     */
    protected Recorder run(SpeedtestManager manager) throws InterruptedException {
        Recorder recorder = new Recorder();
        // The listener is set before startTest so that no early callback is missed.
        manager.setCallBackListener(recorder);
        manager.startTest();
        recorder.awaitFinish();
        return recorder;
    }

    /**
     * Records the callbacks of a full test by name, with the last result.
     */
    public static class Recorder implements OoklaSpeedTestManager.OoklaSpeedTestCallBackListener {
        /**
         * A thread-safe list, because tests read it, for example its size after stopTest, while
         * callbacks may still be adding to it.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Reaches zero on the first download update; later updates leave it at zero.
         */
        public final CountDownLatch downloading = new CountDownLatch(1);
        /**
         * Reaches zero on whichever of done or failure comes first.
         */
        public final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Volatile so that the test thread sees the result last written by a callback.
         */
        public volatile TestResult result;

        private void on(String event, TestResult testResult) {
            // The name goes in before the result is replaced, so result always belongs to the
            // latest event recorded.
            events.add(event);
            result = testResult;
        }

        public void awaitFinish() throws InterruptedException {
            // On a 60 s timeout the assertion fails and its message lists the events seen so far.
            boolean finishedInTime = finished.await(60, TimeUnit.SECONDS);
            assertTrue("run did not finish: " + events, finishedInTime);
        }

        @Override
        public void onGetTestServerDone(TestResult testResult) {
            // These short names are what tests compare against, for example the joined "ip ping
            // server done".
            on("server", testResult);
        }

        @Override
        public void onDownloadUpdate(TestResult testResult) {
            on("download", testResult);
            downloading.countDown();
        }

        @Override
        public void onUploadUpdate(TestResult testResult) {
            on("upload", testResult);
        }

        @Override
        public void onPingJitterUpdate(TestResult testResult) {
            on("ping", testResult);
        }

        @Override
        public void onIPInfoUpdate(TestResult testResult) {
            on("ip", testResult);
        }

        @Override
        public void onCriticalFailure(TestResult testResult) {
            on("failure", testResult);
            // Failure also releases the latch, so run() returns on either way a run ends.
            finished.countDown();
        }

        @Override
        public void onDone(TestResult testResult) {
            on("done", testResult);
            finished.countDown();
        }
    }
}
