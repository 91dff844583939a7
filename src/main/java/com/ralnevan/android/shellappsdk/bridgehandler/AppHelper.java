package com.ralnevan.android.shellappsdk.bridgehandler;

import org.json.JSONObject;

/**
 * Receives a bridge handler's answer to the page.
 */
public interface AppHelper {
    void onResult(JSONObject result);
}
