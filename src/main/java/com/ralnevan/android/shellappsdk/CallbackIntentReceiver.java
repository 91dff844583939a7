/*
 * Routes incoming intents to one-shot listeners keyed by the path of the intent's data URI.
 * Callers register one listener per path with subscribe2. onReceiveIntent accepts only
 * ralnevan-client URIs, hands the URI to the listener for its path and then drops that
 * subscription. cancel notifies every remaining listener and clears them all.
 */
package com.ralnevan.android.shellappsdk;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

// This class simply stores a HashMap of String->CallbackListener
public class CallbackIntentReceiver {
    /**
     * Keys are compared exactly, so "/a" and "/a/" are different subjects.
     */
    private Map<String, CallbackListener> subscriptions = new HashMap<String, CallbackListener>();

    // This class will be instantiated by the RalnevanContext singleton
    CallbackIntentReceiver() {}

    // Returns false if the subject already has a subscription
    public boolean subscribe2(String subject, CallbackListener listener) {
        // A second subscribe for the same subject keeps the first listener rather than replacing
        // it.
        if (subscriptions.containsKey(subject)) {
            String message = "subscribe(): already subscribed: " + subject;
            AppLogger.error("CallbackIntentReceiver", message);
            return false;
        } else {
            subscriptions.put(subject, listener);
            return true;
        }
    }

    public void unsubscribe(String subject) {
        subscriptions.remove(subject);
    }

    public boolean onReceiveIntent(Intent intent) {
        final String kTag = "CallbackIntentReceiver";

        String message = "onReceiveIntent(): received intent: " + intent;
        AppLogger.verbose(kTag, message);
        Uri uri = intent.getData();
        if (uri == null) return false;

        String scheme = uri.getScheme();
        if (!"ralnevan-client".equals(scheme)) return false; // should be ralnevan-client

        String path = uri.getPath();
        if (path == null) return false; // should not be null
        boolean handled = dispatch(path, uri);
        // The subscription is removed whether or not a listener was found, so each listener fires
        // at most once.
        unsubscribe(path);
        return handled;
    }

    public void cancel() {
        for(CallbackListener val : subscriptions.values()) {
            val.onCancel();
        }
        subscriptions.clear();
    }

    private boolean dispatch(String subject, Uri data) {
        final String kTag = "CallbackIntentReceiver";
        CallbackListener callback = subscriptions.get(subject);

        if (callback == null) {
            // A bare "/" path is treated as nothing to dispatch and is not logged as an error.
            if (!"/".equals(subject)) {
                String message = "publish(): no matching subscription found: " + subject;
                AppLogger.error(kTag, message);
            }
            return false;
        }

        callback.onCallback(subject, data);
        return true;
    }

}
