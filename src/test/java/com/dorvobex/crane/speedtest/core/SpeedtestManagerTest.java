package com.dorvobex.crane.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cv.media.c.speed_test.StandInTest;
import com.dorvobex.crane.speedtest.core.config.SpeedtestConfig;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestManagerTest extends StandInTest {

    @Test
    public void testOrderOfTheConfigLeavesOutTheUpload() throws Exception {
        SpeedtestConfig config = new SpeedtestConfig();
        // With "IPD" the test expects download callbacks, no upload callback, and done as the last
        // event.
        config.setTestOrder("IPD");
        Recorder recorder = run(SpeedtestManager.getSpeedtestManager(app, config, testPoint()));

        assertFalse(recorder.events.contains("upload"));
        assertTrue(recorder.events.contains("download"));
        assertEquals("done", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void stopTestDuringTheDownloadEndsTheRunWithNoMoreCallbacks() throws Exception {
        // 20,000,000 bytes at 1,000,000 bytes a second would take about 20 s, so the stop comes
        // mid-download.
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app,
                testPoint("/speedtest-servers", "/speedtest-config", 20000000, 1000000));
        Recorder recorder = new Recorder();
        manager.setCallBackListener(recorder);
        manager.startTest();
        // Waits up to 30 s for the first download update before stopping.
        assertTrue(recorder.downloading.await(30, TimeUnit.SECONDS));
        manager.stopTest();
        // The count is taken right after stopTest; an unchanged count 1.5 s later means no
        // callback came after the stop.
        int reported = recorder.events.size();
        Thread.sleep(1500);

        assertEquals(reported, recorder.events.size());
        assertFalse(recorder.events.contains("done"));
    }

    @Test
    public void failingClientInfoOrServerListEndsInCriticalFailureWithTheStagesCode() throws Exception {
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app,
                testPoint("/speedtest-servers", "/no-config", 1000, 0));
        Recorder recorder = run(manager);
        assertEquals("failure", String.join(" ", recorder.events));
        assertEquals(1, recorder.result.getErrorCode());
        assertTrue(recorder.result.getError().contains("404"));

        // Same manager, new test point: client info now succeeds (the "ip" event), but the list
        // path answers with an error, so the failure carries code 2.
        manager.setTestPoint(testPoint("/no-servers", "/speedtest-config", 1000, 0));
        recorder = run(manager);
        assertEquals("ip failure", String.join(" ", recorder.events));
        assertEquals(2, recorder.result.getErrorCode());
        assertFalse(recorder.result.getError().isEmpty());
    }

    @Test
    public void startTestWithoutTheStoragePermissionRunsNothing() throws Exception {
        // Takes back the permission granted in the setup of StandInTest.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpeedtestManager manager = SpeedtestManager.getSpeedtestManager(app, testPoint());
        Recorder recorder = new Recorder();
        manager.setCallBackListener(recorder);
        manager.startTest();

        // Neither done nor failure arrives within 2 s, and no callback at all is recorded.
        assertFalse(recorder.finished.await(2, TimeUnit.SECONDS));
        assertTrue(recorder.events.isEmpty());
    }
}
