/*
 * Tests RemoteNotification's JSON-RPC calls for a logged-in user against Host's server, along with
 * the GCM registration that follows login. login waits until the server holds both the push token
 * and the enabled state that the SDK sends on its own after logging in. Each later call reports to
 * a Recorder, which appends to results, and next() waits for and returns the first new entry. The
 * JSON-RPC error test checks how server error codes are mapped. The last test feeds a plain-text
 * body straight to JsonResponseHandler.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.JsonResponseHandler;
import com.ralnevan.android.shellappsdk.remotenotification.GcmRegistrar;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push token and push state of the logged-in user through JSON-RPC, and the GCM registration after login. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

    /**
     * Entries are of mixed types: "ok", a Boolean state, or an Integer error code.
     */
    private final List<Object> results = new ArrayList<>();

    /** Logs in (prompt=consent) and waits for the push token and state the SDK sends after it. */
    private static String login(Host host) throws Exception {
        String userId = host.login();
        // Both fields are checked: the state must be true and push_token must be a JSON object.
        assertTrue(Host.waitUntil(() -> host.server.user(userId).optBoolean("notification_state")
                && host.server.user(userId).optJSONObject("push_token") != null));
        return userId;
    }

    private RemoteNotification remoteNotification(Host host) {
        RalnevanSession session = host.webView.getRalnevanSession();
        // The context comes from getInstance for the host's activity, and the session from the
        // host's web view.
        return new RemoteNotification(RalnevanContext.getInstance(host.activity), session);
    }

    /** Records each answer: "ok", the state read, or the error code. */
    private class Recorder implements RemoteNotification.TokenUpdateCallback,
            RemoteNotification.OnGetRemoteNotificationsEnabledComplete, RemoteNotification.OnSetRemoteNotificationsEnabledComplete {
        /**
         * An inner class, not a static one, so its callbacks can append to this test's results.
         */
        public void onSuccess() {
            results.add("ok");
        }

        public void onSuccess(boolean enabled) {
            results.add(enabled);
        }

        public void onError(RalnevanError error) {
            results.add(error.getCode());
        }
    }

    private Object next() throws InterruptedException {
        // The size is taken before waiting, so the entry returned is the first one added after the
        // call; if none arrives in time the assert fails.
        int size = results.size();
        assertTrue(Host.waitUntil(() -> results.size() > size));
        return results.get(size);
    }

    @Test
    public void loginRegistersWithGcmAndSendsTokenAndEnablesPush() throws Exception {
        try (Host host = Host.start(true)) {
            String userId = login(host);
            JSONObject token = host.server.user(userId).getJSONObject("push_token");
            // The registration id kept by GcmRegistrar is the token the server received.
            String registrationId = new GcmRegistrar(RalnevanContext.getInstance(host.activity)).getRegistrationId();
            assertTrue(registrationId.startsWith("31415926535:"));
            assertEquals(registrationId, token.getString("token"));
            // The token record also carries the app version string the SDK sent.
            assertEquals("1.4.2", token.getString("appVersion"));
            // The most recent JSON-RPC request carried the session id as a bearer token.
            assertEquals("Bearer " + host.webView.getRalnevanSession().getSessionId(),
                    host.server.last("/api/v2/jsonrpc").headers.get("authorization"));
        }
    }

    @Test
    public void tokenUpdateReachesServer() throws Exception {
        try (Host host = Host.start(true)) {
            String userId = login(host);
            remoteNotification(host).updateRemoteNotificationToken("token-2", new Recorder());
            // The update must report ok before the server's stored token is read.
            assertEquals("ok", next());
            assertEquals("token-2", host.server.user(userId).getJSONObject("push_token").getString("token"));
        }
    }

    @Test
    public void enabledStateSetIsReadBack() throws Exception {
        try (Host host = Host.start(true)) {
            String userId = login(host);
            RemoteNotification remote = remoteNotification(host);
            remote.setRemoteNotificationsEnabled(false, new Recorder());
            assertEquals("ok", next());
            // The server holds the new state, and reading it back through the API below also gives
            // false.
            assertEquals(false, host.server.user(userId).getBoolean("notification_state"));
            remote.getRemoteNotificationsEnabled(new Recorder());
            assertEquals(false, next());
        }
    }

    @Test
    public void jsonRpcErrorAnswerReachesOnError() throws Exception {
        try (Host host = Host.start(true)) {
            login(host);
            RemoteNotification remote = remoteNotification(host);
            // -32603 (internal error) counts as 500, other negative codes as 400, positive ones stay.
            host.server.failNextJsonRpc(-32603, "internal error");
            // Each failNextJsonRpc applies only to the next call, so every call below meets its
            // own error.
            remote.getRemoteNotificationsEnabled(new Recorder());
            assertEquals(500, next());
            host.server.failNextJsonRpc(-32602, "invalid params");
            remote.setRemoteNotificationsEnabled(true, new Recorder());
            assertEquals(400, next());
            host.server.failNextJsonRpc(409, "conflict");
            remote.updateRemoteNotificationToken("token-3", new Recorder());
            assertEquals(409, next());
        }
    }

    @Test
    public void plainTextAnswerReachesOnError() {
        // An anonymous handler that overrides only onRalnevanError, to record which error code it
        // gets.
        new JsonResponseHandler() {
            @Override
            public void onRalnevanError(RalnevanError error, JSONObject json) {
                results.add(error.getCode());
            }
        }.onSuccess("OK");
        // A body that is not JSON, such as "OK", ends up as the SERVER_ERROR code.
        assertEquals(Arrays.<Object>asList(ErrorMap.SERVER_ERROR.getCode()), results);
    }
}
