package com.selnelor.android.tv.util;

import android.util.Log;

/**
 * Stand-in for the TV vendor framework's LogHelper: hands each message on to android.util.Log,
 * with the module prefix put before the tag.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String module, String tag, String msg) {
        Log.d(module + tag, msg);
    }

    public static void info(String module, String tag, String msg) {
        Log.i(module + tag, msg);
    }

    public static void warning(String module, String tag, String msg, Throwable tr) {
        Log.w(module + tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String module, String tag, String msg) {
        Log.e(module + tag, msg);
    }
}
