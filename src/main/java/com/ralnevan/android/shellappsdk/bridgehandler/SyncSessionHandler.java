/*
 * Runs LoginUtils.logoutSession with the flag true when called from the bridge; its completion
 * callback is empty, so no result reaches the bridge callback.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class SyncSessionHandler extends BridgeAction {
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);
        LoginUtils.logoutSession(getContext(), getSession(), true, new LoginUtils.Callback() {
            @Override
            public void onComplete() {
            }
        });
    }
}
