/*
 * Runs the full test with the inherited app and testPoint(), records each callback through a
 * Recorder, and checks the order of events, the reported client and server, the final progress and
 * the average speeds.
 */
package com.cv.media.c.speed_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvobex.crane.speedtest.core.SpeedtestManager;
import com.dorvobex.crane.speedtest.core.TestResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OoklaSpeedTestTest extends StandInTest {

    @Test
    public void fullTestReportsEachStageInOrderWithTheStandInsValues() throws Exception {
        SpeedtestManager.getSpeedtestManager(app, testPoint());
        Recorder recorder = new Recorder();
        SpeedTestManager.getInstance().setOoklaCallBackListener(recorder);
        SpeedTestManager.getInstance().startOokaNetworkTest(app);
        recorder.awaitFinish();

        // Runs of download and of upload events each collapse to one starred word, so the check
        // ignores how many updates came: "ip ping server download download upload done" becomes
        // "ip ping server download* upload* done".
        String order = String.join(" ", recorder.events).replaceAll("(download )+", "download* ").replaceAll("(upload )+", "upload* ");
        assertEquals("ip ping server download* upload* done", order);
        // More than one download event shows that updates came during the transfer and not only
        // from finish.
        assertTrue(recorder.events.stream().filter("download"::equals).count() > 1);
        TestResult result = recorder.result;
        assertEquals("127.0.0.1", result.getClientIp());
        // the closest five are s1 to s5, and s5 answers pings first
        assertEquals("Stand-in 5", result.getServer().getName());
        assertEquals("Folder s5", result.getServer().getSponsor());
        assertTrue(result.getPing() > 0 && result.getJitter() >= 0);
        assertEquals(1.0, result.getDlProgress(), 0);
        assertEquals(1.0, result.getUlProgress(), 0);
        // 2,000,000 bytes a second down is 16 Mbps; 4,000,000 up is 32 Mbps
        double download = Double.parseDouble(result.getDlAverageSpeed());
        double upload = Double.parseDouble(result.getUlAverageSpeed());
        // The bounds leave room for measured averages below the 16 and 32 Mbps worked out above;
        // the list of both values is the failure message.
        assertTrue(Arrays.asList(download, upload).toString(), download > 8 && download < 17 && upload > 16 && upload < 34);
        assertEquals(0, result.getErrorCode());
    }
}
