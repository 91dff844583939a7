/*
 * Holds the four strings of a push token, and toJson writes them into a JSON object under keys
 * named after the fields.
 */
package com.ralnevan.android.shellappsdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push token as sent in remotenotification.updateToken.
 */
public class PushToken {

    private String token;
    private String packageSha1;
    private String appVersion;
    private String type;

    public PushToken(String token, String packageSha1, String appVersion, String type) {
        this.token = token;
        this.packageSha1 = packageSha1;
        this.appVersion = appVersion;
        this.type = type;
    }

    /**
     * A null field is left out of the result, because JSONObject.put with null removes the key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("packageSha1", packageSha1);
        json.put("appVersion", appVersion);
        json.put("type", type);
        return json;
    }
}
