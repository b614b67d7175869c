/*
 * Filters log output by a process-wide level. Each method writes to android.util.Log only when
 * sLogLevel is at or below its own level, and puts the caller's tag in front of the message under
 * one shared tag.
 */
package com.fennono.client.util;

import android.util.Log;

/**
 * Util operations for log
 */
public class LogUtil {
    private static final String TAG = "FennonoClient";

    /**
     * Higher values silence more: at LOG_LEVEL_W (2), i and d print nothing while w and e still
     * log, and LOG_LEVEL_E leaves only e.
     */
    public static int sLogLevel = LogUtil.LOG_LEVEL_I;

    public static final int LOG_LEVEL_I = 0; // info, default
    public static final int LOG_LEVEL_D = 1; // debug
    public static final int LOG_LEVEL_W = 2; // warning
    public static final int LOG_LEVEL_E = 3; // error

    private LogUtil() {
    }

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void i(String tag, String msg) {
        if (sLogLevel <= LOG_LEVEL_I) {
            Log.i(TAG, tag + "-" + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sLogLevel <= LOG_LEVEL_D) {
            Log.d(TAG, tag + "-" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLogLevel <= LOG_LEVEL_W) {
            Log.w(TAG, tag + "-" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLogLevel <= LOG_LEVEL_E) {
            Log.e(TAG, tag + "-" + msg);
        }
    }
}
