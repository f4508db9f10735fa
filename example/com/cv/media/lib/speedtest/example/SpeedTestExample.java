/*
 * Runs as a Robolectric JUnit test, or from main, which runs it through JUnitCore, prints each
 * failure's trace and exits with 0 on success and 1 on any failure. The test starts a local
 * SpeedTestServer and runs two tests through the one SpeedTestManager. First it runs a single-file
 * download test, turning the main looper until the completion callback sets valorComplete. Then it
 * builds a test point on the server's base URL and runs the full test, waiting on a latch that
 * onDone or onCriticalFailure releases. Each listener only prints what it is told, and the server
 * is stopped at the end.
 */
package com.cv.media.lib.speedtest.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.cv.media.c.speed_test.SpeedTestManager;
import com.cv.media.c.speed_test.ookla.OoklaSpeedTestManager;
import com.cv.media.c.speed_test.valor.ValorSpeedTestManager;
import com.dorvobex.crane.speedtest.core.SpeedtestManager;
import com.dorvobex.crane.speedtest.core.TestResult;
import com.dorvobex.crane.speedtest.core.serverSelector.TestPoint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speedtestserver.SpeedTestServer;

/**
 * An app's part, with Robolectric as the Android host: runs the download test, then the full
 * test, against the stand-in speed-test server, and prints what the listeners are told.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestExample {

    /**
     * Written by onComplete and read by the polling loop in run; volatile so the loop sees the
     * write whichever thread the callback runs on.
     */
    private volatile boolean valorComplete;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SpeedTestExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is what a calling script sees: 0 only when no test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SpeedTestServer server = new SpeedTestServer(0, 52.52, 13.40);
        String base = server.getBaseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // as the app's user would when asked
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpeedTestManager speedTest = SpeedTestManager.getInstance();

        System.out.println("Download test of " + base + "/s1/file.bin");
        speedTest.setValorCallBackListener(new ValorSpeedTestManager.ValorSpeedTestCallBackListener() {
            @Override
            public void onProgressUpdate(ValorSpeedTestManager.ValorTestResult result) {
                System.out.printf("  %3d%%  average %.0f KB/s  current %.0f KB/s%n",
                        result.getPercent(), result.getAverageSpeed(), result.getCurrentSpeed());
            }

            @Override
            public void onComplete() {
                System.out.println("  complete");
                valorComplete = true;
            }
        });
        // The query gives the server a size and a rate for the file. The loop below waits for
        // completion with no time limit, so a transfer that never completes keeps the test
        // running.
        speedTest.startValorNetWorkTest(base + "/s1/file.bin?size=3000000&rate=1000000");
        // Sleeping 20 ms between idles avoids a busy spin while the transfer runs; the loop ends
        // only once onComplete has run.
        while (!valorComplete) {
            // progress and completion arrive on the app's main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("Full test against " + base);
        // The server-list and client-info URLs point at the local server. The dl, ul and ping
        // entries are relative paths, which Speedtest joins to the chosen server's folder.
        SpeedtestManager.getSpeedtestManager(app, new TestPoint(new JSONObject()
                .put("name", "stand-in")
                .put("server", base + "/speedtest-servers")
                .put("getIpURL", base + "/speedtest-config")
                .put("dlURL", "random.jpg?size=3000000&rate=2000000")
                .put("ulURL", "upload.php?rate=4000000")
                .put("pingURL", "latency.txt")));
        // One count, so whichever of onDone and onCriticalFailure comes first releases the wait.
        CountDownLatch finished = new CountDownLatch(1);
        speedTest.setOoklaCallBackListener(new OoklaSpeedTestManager.OoklaSpeedTestCallBackListener() {
            @Override
            public void onIPInfoUpdate(TestResult result) {
                System.out.println("  client ip " + result.getClientIp());
            }

            @Override
            public void onPingJitterUpdate(TestResult result) {
                System.out.printf("  ping %.2f ms  jitter %.2f ms%n", result.getPing(), result.getJitter());
            }

            @Override
            public void onGetTestServerDone(TestResult result) {
                System.out.println("  server " + result.getServer().getName() + " (" + result.getServer().getSponsor() + ")");
            }

            @Override
            public void onDownloadUpdate(TestResult result) {
                // Progress is a fraction from 0 to 1 (the test expects 1.0 at the end), so it is
                // scaled by 100 for the percentage.
                System.out.printf("  download %s Mbps  average %s Mbps  %.0f%%%n",
                        result.getDlSpeed(), result.getDlAverageSpeed(), result.getDlProgress() * 100);
            }

            @Override
            public void onUploadUpdate(TestResult result) {
                System.out.printf("  upload %s Mbps  average %s Mbps  %.0f%%%n",
                        result.getUlSpeed(), result.getUlAverageSpeed(), result.getUlProgress() * 100);
            }

            @Override
            public void onDone(TestResult result) {
                System.out.println("  done");
                finished.countDown();
            }

            @Override
            public void onCriticalFailure(TestResult result) {
                System.out.println("  failed (" + result.getErrorCode() + "): " + result.getError());
                finished.countDown();
            }
        });
        speedTest.startOokaNetworkTest(app);
        // Waits at most two minutes and ignores the result of the wait, so a run that reports
        // neither outcome in time falls through to stopping the server without failing the test.
        finished.await(2, TimeUnit.MINUTES);
        server.stop();
    }
}
