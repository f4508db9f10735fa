package com.cv.media.lib.log;

import android.util.Log;

/**
 * Stand-in for the maker's logging library, which no registry serves: the calls that this
 * library makes, written to android.util.Log.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
