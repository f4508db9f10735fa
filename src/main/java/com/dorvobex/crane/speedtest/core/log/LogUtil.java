package com.dorvobex.crane.speedtest.core.log;

import android.util.Log;

/**
 * Logging used by the speed-test core; writes to android.util.Log.
 */
public class LogUtil {

    /**
     * Works only where android.util.Log works, so core tests need an Android host such as
     * Robolectric.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
