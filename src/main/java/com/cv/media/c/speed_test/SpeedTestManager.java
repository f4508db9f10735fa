/*
 * Gives callers one shared entry point for two network speed tests, one run by
 * ValorSpeedTestManager and one by OoklaSpeedTestManager. Each start method builds a fresh engine,
 * registers an internal listener that forwards every event to the caller's listener stored here,
 * and then starts the engine. The forwarding reads the stored listener when each event arrives, so
 * a caller can set, swap or clear it with null before or during a run. Events that arrive while it
 * is null are dropped.
 */
package com.cv.media.c.speed_test;

import android.content.Context;

import com.cv.media.c.speed_test.ookla.OoklaSpeedTestManager;
import com.cv.media.c.speed_test.valor.ValorSpeedTestManager;
import com.dorvobex.crane.speedtest.core.TestResult;

public class SpeedTestManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SpeedTestManager sInstance;
    private OoklaSpeedTestManager mOoklaSpeedTestManager;
    private ValorSpeedTestManager mValorSpeedTestManager;
    private OoklaSpeedTestManager.OoklaSpeedTestCallBackListener mOoklaSpeedTestCallBackListener;
    private ValorSpeedTestManager.ValorSpeedTestCallBackListener mValorSpeedTestCallBackListener;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists. The
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static SpeedTestManager getInstance() {
        if (sInstance == null) {
            synchronized (SpeedTestManager.class) {
                if (sInstance == null) {
                    sInstance = new SpeedTestManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only stored here, so it takes effect for the next Valor event whether it is set before or
     * after the start.
     */
    public void setValorCallBackListener(ValorSpeedTestManager.ValorSpeedTestCallBackListener listener) {
        mValorSpeedTestCallBackListener = listener;
    }

    /**
     * Each call makes a new engine and overwrites the previous reference, so
     * getValorSpeedTestManager returns this one afterwards.
     */
    public void startValorNetWorkTest(String downloadFileUrl) {
        mValorSpeedTestManager= new ValorSpeedTestManager();
        // The engine holds this wrapper, not the caller's listener, so replacing the caller's
        // listener later needs no re-registration.
        mValorSpeedTestManager.setCallBackListener(new ValorSpeedTestManager.ValorSpeedTestCallBackListener() {
            @Override
            public void onProgressUpdate(ValorSpeedTestManager.ValorTestResult valorTestResult) {
                if (mValorSpeedTestCallBackListener != null) {
                    mValorSpeedTestCallBackListener.onProgressUpdate(valorTestResult);
                }
            }

            @Override
            public void onComplete() {
                if (mValorSpeedTestCallBackListener != null) {
                    mValorSpeedTestCallBackListener.onComplete();
                }
            }
        });
        mValorSpeedTestManager.startValorNetTest(downloadFileUrl);
    }

    public void setOoklaCallBackListener(OoklaSpeedTestManager.OoklaSpeedTestCallBackListener listener) {
        mOoklaSpeedTestCallBackListener = listener;
    }

    /**
     * The wrapper is registered before the engine starts, so events from the very start of the
     * test are forwarded.
     */
    public void startOokaNetworkTest(Context context) {
        mOoklaSpeedTestManager = new OoklaSpeedTestManager();
        // Each of the seven callbacks overridden here passes its TestResult on unchanged to the
        // same-named method of the caller's listener.
        mOoklaSpeedTestManager.setCallBackListener(new OoklaSpeedTestManager.OoklaSpeedTestCallBackListener() {
            @Override
            public void onDownloadUpdate(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onDownloadUpdate(stats);
                }
            }

            @Override
            public void onUploadUpdate(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onUploadUpdate(stats);
                }
            }

            @Override
            public void onPingJitterUpdate(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onPingJitterUpdate(stats);
                }
            }

            @Override
            public void onIPInfoUpdate(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onIPInfoUpdate(stats);
                }
            }

            @Override
            public void onGetTestServerDone(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onGetTestServerDone(stats);
                }
            }

            @Override
            public void onDone(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onDone(stats);
                }
            }

            @Override
            public void onCriticalFailure(TestResult stats) {
                if (mOoklaSpeedTestCallBackListener != null) {
                    mOoklaSpeedTestCallBackListener.onCriticalFailure(stats);
                }
            }

        });
        mOoklaSpeedTestManager.startOoklaNetworkTest(context);
    }

    /**
     * Null until startOokaNetworkTest has run once; after that, the engine from the latest start.
     */
    public OoklaSpeedTestManager getOoklaSpeedTestManager() {
        return mOoklaSpeedTestManager;
    }

    /**
     * Null until startValorNetWorkTest has run. Callers use it to reach stopValorSpeedTest or
     * setIsStopped on the current test.
     */
    public ValorSpeedTestManager getValorSpeedTestManager() {
        return mValorSpeedTestManager;
    }

}
