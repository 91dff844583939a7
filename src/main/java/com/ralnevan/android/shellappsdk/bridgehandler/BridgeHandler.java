package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public interface BridgeHandler {
    void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback);
}
