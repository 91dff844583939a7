/*
 * Handles a bridge call that removes the stored session id from the current session and then calls
 * detach; no result is passed to the callback.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class ClearSessionHandler extends BridgeAction {
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);
        final RalnevanSession s = getSession();
        s.clearSessionId();
        s.detach();
    }
}
