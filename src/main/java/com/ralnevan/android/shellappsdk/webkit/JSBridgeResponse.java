package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

public interface JSBridgeResponse {
    void submit(JSONObject result);
}
