package com.velneria.accountbook.util;

import android.util.Log;

/**
 * The app's log: info for steps worth keeping (database upgrades, backups), log for debug lines,
 * error for failures. A null message is written as "null".
 */
public final class Logger {
    /**
     * Logcat lines are filtered by this tag.
     */
    private static final String TAG = "AccountBook";

    private Logger() {
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        // android.util.Log throws on a null message; String.valueOf writes it as "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(TAG, String.valueOf(msg), throwable);
    }
}
