/*
 * Robolectric tests that send the bridge calls a game page makes to a started Host, then check
 * what each call leaves behind. The calls are provideConfigs, the session-state change, token
 * revoke, opening a URL in the browser or in a widget dialog, and an unknown method. The checks
 * cover session fields, WebView and HTTP cookies, requests the platform server got, started
 * intents and dialogs, and whether the page is answered. The provideConfigs tests start Host with
 * false and send provideConfigs themselves, with params the server builds.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.net.HttpCookie;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.platform.PlatformServer;

/** Config, session and browser bridge methods as the game page calls them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeConfigAndUiTest {

    /**
     * String.valueOf turns a missing cookie string into "null", so contains and matches never
     * throw.
     */
    private static String cookies(String url) {
        return String.valueOf(CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void provideConfigsLoadsConfigSeedsCookiesAnswersDeviceInfoAndChecksUpdates() throws Exception {
        try (Host host = Host.start(false)) {
            PlatformServer server = host.server;
            JSONObject params = server.provideConfigsParams();
            // Distinct hosts for the ralnevan and widget origins, to tell the three cookie sets apart.
            JSONObject urls = params.getJSONObject("endpoint_urls");
            // Different hosts for the ralnevan and widget origins keep their cookies apart from
            // the connect origin's, which is server.origin().
            urls.getJSONObject("ralnevan").put("origin", "http://ralnevan.test");
            urls.getJSONObject("widget").put("origin", "http://widget.test");

            JSONObject answer = host.call("ralnevan.provideConfigs", params);
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), answer.getString("package"));
            assertEquals("0", answer.getString("xasm"));
            // The answer has exactly nine keys, so adding or removing one breaks this count.
            assertEquals(9, answer.length());

            RalnevanSession session = host.webView.getRalnevanSession();
            assertEquals("12345-example", session.getClientId());
            assertEquals(server.origin() + "/connect/client_updates", session.getDataStore().getClientUpdatesApi());
            assertEquals("31415926535", session.getGcmSenderId());
            assertEquals(server.trackingCookieValue(), session.getTrackingCookie());
            assertTrue(session.isInitialized());

            String ralnevan = cookies("http://ralnevan.test/");
            // Every SDK cookie is set on the ralnevan origin. The widget origin gets only
            // SP_SDK_USE_VC=1 and nothing else, and the connect origin gets that one without
            // SP_SDK_TYPE.
            for (String c : new String[] {"SP_SDK_TYPE=native-android", "SP_SDK_VERSION=1.4.7",
                    "SP_SDK_SHELLAPP_VERSION=1.0", "SP_SDK_GAME_ID=12345", "SP_SDK_USE_VC=1"}) {
                assertTrue(ralnevan, ralnevan.contains(c));
            }
            assertEquals("SP_SDK_USE_VC=1", cookies("http://widget.test/"));
            String connect = cookies(server.origin());
            assertTrue(connect, connect.contains("SP_SDK_USE_VC=1") && !connect.contains("SP_SDK_TYPE"));

            // The tracking cookie, copied into the HTTP cookie store with the platform's domain.
            List<HttpCookie> stored = host.webView.getRalnevanContext().getHttpUtil().getCookies();
            // The HTTP store holds exactly one cookie, the tracking cookie, whose domain is
            // .ralnevan.jp rather than the server's host.
            assertEquals(1, stored.size());
            assertEquals(server.trackingCookieName(), stored.get(0).getName());
            assertEquals(server.trackingCookieValue(), stored.get(0).getValue());
            assertEquals(".ralnevan.jp", stored.get(0).getDomain());

            // First run: the launch notification check asks the connect server for client updates.
            assertTrue(Host.waitUntil(() -> server.last("/connect/client_updates") != null));
            assertEquals("launch", server.last("/connect/client_updates").params.get("event"));
        }
    }

    @Test
    public void provideConfigsWithoutClientIdLoadsNothingButAnswers() throws Exception {
        try (Host host = Host.start(false)) {
            JSONObject params = host.server.provideConfigsParams();
            // Without client_id, provideConfigs still answers xasm 0 but leaves the client id,
            // connect origin, sender id and tracking cookie unset and sets no SP_SDK cookies.
            params.remove("client_id");
            JSONObject answer = host.call("ralnevan.provideConfigs", params);
            assertEquals("0", answer.getString("xasm"));

            RalnevanSession session = host.webView.getRalnevanSession();
            assertNull(session.getClientId());
            assertEquals("", session.getDataStore().getConnectOrigin());
            assertNull(session.getGcmSenderId());
            assertNull(session.getTrackingCookie());
            assertFalse(cookies(host.server.origin()).contains("SP_SDK"));
        }
    }

    @Test
    public void sessionStateChangeLogsOutClearingDataWithoutAnswer() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            session.setSessionId("access-token");
            session.setDeviceId("session-state");
            session.setUserId("10000001");
            // update(true, true) marks the session active and visible, so the test can see both
            // flags cleared afterwards.
            session.getSessionState().update(true, true);
            CookieManager.getInstance().setCookie(host.server.origin(), "rlv_connect_sid=sid");

            String id = host.send("ralnevan.oauth.sessionStateChange", new JSONObject());
            // send returns before the logout finishes, so the test waits for the session id to
            // clear before checking the other fields.
            assertTrue(Host.waitUntil(() -> session.getSessionId() == null));
            assertNull(session.getDeviceId());
            assertNull(session.getUserId());
            assertFalse(session.getSessionState().isActive() || session.getSessionState().isVisible());
            // Notifications turned off for the user first, with the session's token.
            PlatformServer.Request rpc = host.server.last("/api/v2/jsonrpc");
            assertEquals("Bearer access-token", rpc.headers.get("authorization"));
            JSONObject body = new JSONObject(rpc.body);
            assertEquals("remotenotification.updateConfig", body.getString("method"));
            assertFalse(body.getJSONObject("params").getJSONObject("config").getBoolean("state"));
            // Every WebView cookie of the connect origin is overwritten with "null" and an expiry in
            // 1970 (Robolectric's CookieManager reads only "Expires", so it keeps them as "null").
            String connect = cookies(host.server.origin());
            // The regex accepts one or more name=null pairs joined by "; ". For example,
            // rlv_connect_sid=null passes and rlv_connect_sid=sid fails.
            assertTrue(connect, connect.matches("([^;=]+=null(; )?)+") && connect.contains("rlv_connect_sid"));
            // The page gets no answer within the short wait.
            assertNull(host.answer(id, 200));
        }
    }

    @Test
    public void revokeTokenClearsOnlyTheSessionIdWithoutAnswer() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            session.setSessionId("access-token");
            session.setDeviceId("session-state");

            String id = host.send("ralnevan.oauth.revokeToken", new JSONObject());
            // Checked right after send without waiting, so revokeToken has already cleared the
            // session id by the time send returns, and it leaves the device id alone.
            assertNull(session.getSessionId());
            assertEquals("session-state", session.getDeviceId());
            assertNull(host.answer(id, 200));
        }
    }

    @Test
    public void openUrlInBrowserStartsViewIntentWithoutAnswer() throws Exception {
        try (Host host = Host.start(true)) {
            String url = host.server.origin() + "/ralnevan/faq";
            String id = host.send("ralnevan.ui.openURLInBrowser", new JSONObject().put("url", url));

            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            // The browser intent names the host's own package as its application id.
            assertEquals(host.activity.getPackageName(), intent.getStringExtra("com.android.browser.application_id"));
            assertNull(host.answer(id, 200));
        }
    }

    @Test
    public void openUrlInPrivilegedWebViewShowsWidgetDialogWithoutAnswer() throws Exception {
        try (Host host = Host.start(true)) {
            String url = host.server.origin() + "/widget/invite";
            String id = host.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", url));
            Host.waitUntil(() -> true);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof WidgetDialog);
            assertTrue(dialog.isShowing());
            // The dialog's web view loads the URL as given and uses the session's user agent.
            assertEquals(url, shadowOf(((WidgetDialog) dialog).getWebView()).getLastLoadedUrl());
            assertEquals(host.webView.getRalnevanSession().getUserAgent(),
                    ((WidgetDialog) dialog).getWebView().getSettings().getUserAgentString());
            assertNull(host.answer(id, 200));
        }
    }

    @Test
    public void unknownMethodIsLoggedAndNotAnswered() throws Exception {
        try (Host host = Host.start(true)) {
            String before = shadowOf(host.webView).getLastLoadedUrl();
            String id = host.send("ralnevan.ui.noSuchMethod", new JSONObject());
            assertNull(host.answer(id, 200));
            // An unknown method loads nothing new into the game page's web view, so its last
            // loaded URL is unchanged.
            assertEquals(before, shadowOf(host.webView).getLastLoadedUrl());
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JSBridge")) {
                // |= keeps the flag set once any JSBridge error entry ends with the
                // no-subscription message for this method.
                logged |= item.type == Log.ERROR && item.msg.endsWith("no matching subscription found: ralnevan.ui.noSuchMethod");
            }
            assertTrue(logged);
        }
    }
}
