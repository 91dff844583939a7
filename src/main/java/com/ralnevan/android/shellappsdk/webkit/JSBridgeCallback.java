package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

public interface JSBridgeCallback {
    void handleMessage(String method, JSONObject msg, JSBridgeResponse response);
}
