package com.cv.media.c.speed_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cv.media.c.speed_test.valor.ValorSpeedTestManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValorSpeedTestTest extends StandInTest {

    /**
     * Plain collections suffice because the callbacks only run when the test thread idles the main
     * looper.
     */
    private final List<Integer> percents = new ArrayList<>();
    private final List<Double> averageSpeeds = new ArrayList<>();
    private boolean complete;

    @Before
    public void listen() {
        // Registering again before each test replaces the previous test's listener on the
        // singleton, so reports go to this instance's fresh fields.
        SpeedTestManager.getInstance().setValorCallBackListener(new ValorSpeedTestManager.ValorSpeedTestCallBackListener() {
            @Override
            public void onProgressUpdate(ValorSpeedTestManager.ValorTestResult valorTestResult) {
                percents.add(valorTestResult.getPercent());
                averageSpeeds.add(valorTestResult.getAverageSpeed());
            }

            @Override
            public void onComplete() {
                complete = true;
            }
        });
    }

    /**
     * Progress and completion are posted to the main looper, which runs them when idled.
     */
    private void idleUntil(long timeoutMs, boolean stopAtFirstProgress) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Stops on completion, on the first progress report when asked to, or at the deadline; a
        // timeout returns silently and the assertions that follow catch it.
        while (!complete && !(stopAtFirstProgress && !percents.isEmpty()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the download time to post new work between idles.
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadReportsProgressEachSecondUpTo100AndCompletes() throws Exception {
        // 2,500,000 bytes at 1,000,000 bytes a second take about 2.5 s, so reports come at about 1
        // s and 2 s plus a final 100; timing may add one more.
        SpeedTestManager.getInstance().startValorNetWorkTest(server.getBaseUrl() + "/s1/file.bin?size=2500000&rate=1000000");
        idleUntil(20000, false);

        assertTrue(complete);
        assertTrue("one report a second and one at the end: " + percents, percents.size() >= 3 && percents.size() <= 4);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // A first report under 100 shows that a report came mid-download and not only at the end.
        assertTrue(percents.get(0) < 100);
        // 1,000,000 bytes a second is about 977 KB/s
        double average = averageSpeeds.get(averageSpeeds.size() - 1);
        assertTrue("average " + average, average > 500 && average < 1100);
    }

    @Test
    public void downloadOfUnknownLengthReportsPercentOfTheCap() throws Exception {
        SpeedTestManager.getInstance().startValorNetWorkTest(server.getBaseUrl() + "/s1/file.bin?size=1500000&rate=1000000&chunked");
        idleUntil(20000, false);

        assertTrue(complete);
        // about 1,000,000 bytes after a second, of the 10 MB cap
        assertFalse(percents.isEmpty());
        for (int percent : percents) {
            // No report may reach 15, so none can claim 100 for a download of unknown length.
            assertTrue("reports: " + percents, percent > 0 && percent < 15);
        }
    }

    @Test
    public void stopEndsTheDownloadEarly() throws Exception {
        // 8,000,000 bytes at 1,000,000 bytes a second would take about 8 s, which leaves time to
        // stop it early.
        SpeedTestManager.getInstance().startValorNetWorkTest(server.getBaseUrl() + "/s1/file.bin?size=8000000&rate=1000000");
        // Passing true returns at the first progress report, so the stop lands mid-download.
        idleUntil(20000, true);
        SpeedTestManager.getInstance().getValorSpeedTestManager().stopValorSpeedTest();
        long stopped = System.currentTimeMillis();
        // Idles again so the onComplete that follows the stop can run.
        idleUntil(20000, false);

        assertTrue(complete);
        assertTrue(System.currentTimeMillis() - stopped < 3000);
        assertTrue(percents.get(percents.size() - 1) < 100);
    }

    @Test
    public void failingUrlStillCompletes() throws Exception {
        int closedPort;
        // A port is bound and then released, so it likely has no listener and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SpeedTestManager.getInstance().startValorNetWorkTest("http://127.0.0.1:" + closedPort + "/file.bin");
        idleUntil(20000, false);

        assertTrue(complete);
        // A failed connection gives no progress report, yet onComplete must still arrive.
        assertTrue(percents.isEmpty());
    }
}
