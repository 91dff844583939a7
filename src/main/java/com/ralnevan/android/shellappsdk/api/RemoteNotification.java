/*
 * Reads and changes push notification settings on the server and forwards notification helpers to
 * GcmIntentService. The three instance methods each build JSON params naming the app and user as
 * "@app" and "@me". Each then creates a JsonRpcHttpClient for the session's JSON-RPC URL, with the
 * context's cookie store and the session's headers, and posts one method. Server errors arrive in
 * onRalnevanError and the result object in onUnexpectedObject. The static methods use no instance
 * state.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.JsonResponseHandler;
import com.ralnevan.android.shellappsdk.network.JsonRpcHttpClient;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.Crypto;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {

    /**
     * Interface to get the result of the remote notification token update
     */
    public interface TokenUpdateCallback {
        void onSuccess();

        void onError(RalnevanError error);
    }

    /**
     * Interface to get the status of notifications set
     */
    public interface OnGetRemoteNotificationsEnabledComplete {
        void onSuccess(boolean enabled);

        void onError(RalnevanError error);
    }

    /**
     * Interface to set the status of notifications
     */
    public interface OnSetRemoteNotificationsEnabledComplete {
        void onSuccess();

        void onError(RalnevanError error);
    }

    /**
     * Used by every request: context supplies cookies and app identity, and session supplies URLs,
     * the session ID and headers.
     */
    private RalnevanContext context;
    private RalnevanSession session;

    public RemoteNotification(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Static and independent of any instance; the client goes straight to GcmIntentService.
     */
    public static void setRemoteNotificationClient(RemoteNotificationClient remoteNotificationClient) {
        GcmIntentService.setNotificationClient(remoteNotificationClient);
    }

    /**
     * Displays the remote notification.
     *
     * @param payload the intent that was given to the RemoteNotificationListener
     */
    public static void displayStatusBarNotification(Context context, Intent payload) {
        GcmIntentService.showNotification(context, payload);
    }

    /**
     * None of the three request methods checks callback for null, so each caller must pass one.
     * Every outcome, including a JSON building error, goes through it.
     */
    public void updateRemoteNotificationToken(String remoteNotificationToken, final TokenUpdateCallback callback) {
        // SHA-1 of the package key
        String packageSha1 = Crypto.sha1Hex(context.getAppIdentity().getPackageIdentifier());
        // The token record combines the device token, that hash, this version name and the fixed
        // type GCM.
        String appVersion = context.getAppIdentity().getVersionName();
        // Create a new push notification token
        PushToken token = new PushToken(remoteNotificationToken, packageSha1, appVersion, "GCM");
        // Prepare server Update params
        JSONObject params = new JSONObject();
        try {
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("token", token.toJson());
            // revokeAll is sent as true on every call.
            params.put("revokeAll", true);
        } catch (JSONException e) {
            // A JSON error reports BAD_REQUEST and sends nothing.
            callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String baseUrl = session.getDataStore().getJsonrpcUrl();
        // A new client per call picks up the current session ID and JSON-RPC URL each time.
        JsonRpcHttpClient httpClient = new JsonRpcHttpClient(2, session.getSessionId());
        httpClient.setCookieStore(context.getHttpUtil());
        httpClient.setBaseUrl(baseUrl);
        HttpRequest request = ShellUtils.buildRequestHeaders(session, httpClient);
        AppLogger.verbose("RemoteNotification", "requesting: " + baseUrl);
        // Any result object counts as success, and its content is only logged.
        httpClient.postJsonRpc(request, "remotenotification.updateToken", params, new JsonResponseHandler() {
            @Override
            public void onRalnevanError(RalnevanError error, JSONObject jsonError) {
                AppLogger.error("RemoteNotification", "updateRemoteNotificationToken - request failure: " + error);
                callback.onError(error);
            }

            @Override
            public void onUnexpectedObject(JSONObject content) {
                AppLogger.debug("RemoteNotification", "updateRemoteNotificationToken response from server: " + content);
                callback.onSuccess();
            }
        });
    }

    /**
     * Pulls the status of the remote notifications enabled flag
     */
    public void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete callback) {
        JSONObject params = new JSONObject();
        try {
            JSONArray fields = new JSONArray();
            // Only the state field is requested.
            fields.put("state");
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("fields", fields);
        } catch (JSONException e) {
            callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String baseUrl = session.getDataStore().getJsonrpcUrl();
        JsonRpcHttpClient httpClient = new JsonRpcHttpClient(2, session.getSessionId());
        httpClient.setCookieStore(context.getHttpUtil());
        httpClient.setBaseUrl(baseUrl);
        HttpRequest request = ShellUtils.buildRequestHeaders(session, httpClient);
        AppLogger.verbose("RemoteNotification", "requesting: " + baseUrl);
        httpClient.postJsonRpc(request, "remotenotification.getConfig", params, new JsonResponseHandler() {
            @Override
            public void onRalnevanError(RalnevanError error, JSONObject jsonError) {
                AppLogger.error("RemoteNotification", "getRemoteNotificationsEnabled - request failure: " + error);
                callback.onError(error);
            }

            @Override
            public void onUnexpectedObject(JSONObject content) {
                AppLogger.debug("RemoteNotification", "getRemoteNotificationsEnabled response from server: " + content);
                try {
                    // The result must hold state. A missing state, or one that cannot be read as a
                    // boolean, reports SERVER_UNEXPECTED_RESPONSE. Example: {"state":true} gives
                    // onSuccess(true).
                    boolean state = content.getBoolean("state");
                    callback.onSuccess(state);
                } catch (JSONException e) {
                    callback.onError(new RalnevanError(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                }
            }
        });
    }

    /**
     * Saves the status of the remote notifications enabled flag
     */
    public void setRemoteNotificationsEnabled(boolean enabled, final OnSetRemoteNotificationsEnabledComplete callback) {
        JSONObject params = new JSONObject();
        try {
            // The flag goes inside a config object, next to the app and user.
            JSONObject config = new JSONObject();
            config.put("state", enabled);
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("config", config);
        } catch (JSONException e) {
            callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String baseUrl = session.getDataStore().getJsonrpcUrl();
        JsonRpcHttpClient httpClient = new JsonRpcHttpClient(2, session.getSessionId());
        httpClient.setCookieStore(context.getHttpUtil());
        httpClient.setBaseUrl(baseUrl);
        HttpRequest request = ShellUtils.buildRequestHeaders(session, httpClient);
        AppLogger.verbose("RemoteNotification", "requesting: " + baseUrl);
        httpClient.postJsonRpc(request, "remotenotification.updateConfig", params, new JsonResponseHandler() {
            @Override
            public void onRalnevanError(RalnevanError error, JSONObject jsonError) {
                AppLogger.error("RemoteNotification", "setRemoteNotificationsEnabled - request failure: " + error);
                callback.onError(error);
            }

            @Override
            public void onUnexpectedObject(JSONObject content) {
                AppLogger.debug("RemoteNotification", "setRemoteNotificationsEnabled response from server: " + content);
                // As with the token update, the response content is not checked.
                callback.onSuccess();
            }
        });
    }

    /**
     * Extracts the RemoteNotificationPayload from the received intent
     *
     * @param payload the intent that was given to the RemoteNotificationListener
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent payload) {
        // payload must be non-null. getExtras returns null when the intent has no extras, and that
        // null is passed on as is.
        Bundle extras = payload.getExtras();
        return new RemoteNotificationPayload(extras);
    }

    /**
     * Like the client setter, this only forwards to GcmIntentService.
     */
    public static void setRemoteNotificationListener(RemoteNotificationListener remoteNotificationListener) {
        GcmIntentService.setNotificationListener(remoteNotificationListener);
    }
}
