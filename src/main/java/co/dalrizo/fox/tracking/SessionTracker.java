/*
 * Posts an empty session event through NetworkUtils, which adds the app and package fields.
 */
package co.dalrizo.fox.tracking;

import org.json.JSONObject;

import co.dalrizo.fox.FoxSdk;

public class SessionTracker {

    /**
     * Sends a session event (blocking).
     */
    public void send() {
        NetworkUtils.send(FoxSdk.INSTANCE.context, "session", new JSONObject());
    }
}
