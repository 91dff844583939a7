/*
 * Routes bridge calls from web pages to native callbacks, with each method name mapped to at most
 * one JSBridgeCallback. publish first checks the caller URL with the optional verify callback,
 * then calls the handler directly on the calling thread. Rejected or unmatched calls are logged
 * and return false, and the response is never touched.
 */
package com.ralnevan.android.shellappsdk.webkit;

import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSBridge {
    private Map<String, JSBridgeCallback> handlers = new HashMap<String, JSBridgeCallback>();
    private JSBridgeVerifyURLCallback verifyUrlCallback;

    public boolean publish(String method, JSONObject msg, JSBridgeResponse response, String callerUrl) {
        if (verifyUrlCallback != null && !verifyUrlCallback.verify(callerUrl)) {
            AppLogger.error("JSBridge", "publish(): callerUrl is not allowed: " + callerUrl);
            return false;
        }
        JSBridgeCallback h = handlers.get(method);
        if (h == null) {
            AppLogger.error("JSBridge", "publish(): no matching subscription found: " + method);
            return false;
        }
        h.handleMessage(method, msg, response);
        return true;
    }

    public void setVerifyURLCallback(JSBridgeVerifyURLCallback callback) {
        verifyUrlCallback = callback;
    }

    public boolean subscribe(String method, JSBridgeCallback callback) {
        // A second subscribe for the same name is refused and the first handler stays; unsubscribe
        // first to replace it.
        if (handlers.containsKey(method)) {
            AppLogger.error("JSBridge", "subscribe(): already subscribed: " + method);
            return false;
        }
        handlers.put(method, callback);
        return true;
    }

    public void unsubscribe(String method) {
        handlers.remove(method);
    }
}
