/*
 * Thin wrapper over android.util.Log with one fixed tag: warn, error and exception always write,
 * and debug writes only after setDebug(true).
 */
package co.dalrizo.common.log;

import android.util.Log;

/**
 * Logs under the "F.O.X" tag; debug lines only while debug is on (FoxConfig.debugEnabled).
 */
public final class Logger {

    private static final String TAG = "F.O.X";

    /**
     * volatile, so a setDebug call on one thread is seen by logging on other threads; off until
     * set.
     */
    private static volatile boolean debug = false;

    private Logger() { }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void exception(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
