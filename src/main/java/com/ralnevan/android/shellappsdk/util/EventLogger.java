package com.ralnevan.android.shellappsdk.util;

/**
 * Logs the steps of a purchase, one line per event, under its order id.
 */
public class EventLogger {
    private final static String TAG = "EventLogger";

    private EventLogger() {}

    public static void log(String orderId, String event) {
        AppLogger.info(TAG, "[" + orderId + "] " + event);
    }

    public static void log(String orderId, String event, String detail) {
        AppLogger.info(TAG, "[" + orderId + "] " + event + ": " + detail);
    }
}
