/*
 * Wraps the process-wide SpeedtestManager. The listener stored by setCallBackListener is handed to
 * that manager only when the test is started, so it must be set before the start call for that run
 * to reach it.
 */
package com.cv.media.c.speed_test.ookla;

import android.content.Context;

import com.dorvobex.crane.speedtest.core.SpeedtestManager;

/**
 * The full test (client info, server choice, download, upload), run by the process-wide
 * SpeedtestManager.
 */
public class OoklaSpeedTestManager {

    private OoklaSpeedTestCallBackListener mOoklaSpeedTestCallBackListener;

    public void setCallBackListener(OoklaSpeedTestCallBackListener listener) {
        mOoklaSpeedTestCallBackListener = listener;
    }

    public void startOoklaNetworkTest(Context context) {
        SpeedtestManager speedtestManager = SpeedtestManager.getSpeedtestManager(context);
        speedtestManager.setCallBackListener(mOoklaSpeedTestCallBackListener);
        speedtestManager.startTest();
    }

    public interface OoklaSpeedTestCallBackListener extends SpeedtestManager.SpeedtestCallBackListener {
    }
}
