/*
 * Robolectric tests for the OAuth bridge methods (authorize, easy registration, disconnect,
 * logout), run against the platform server with the user's part played in code. A browser step is
 * caught as the VIEW intent the SDK starts, turned by server.browse into a callback URL, and
 * delivered back to the host activity as a new intent. A widget dialog's page is played by asking
 * the server for its callback URL, passing the connect cookies, and handing that URL to the
 * dialog's web view client. Each test then compares the page's answer with the server's user
 * record and the session's id, user id and state flags.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.example.ExampleHostActivity;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Login, registration, disconnect and logout through the bridge, and the browser callback intents. */
@RunWith(RobolectricTestRunner.class)
public class OAuthJobsTest {

    /**
     * These are the bridge method names the game page sends.
     */
    static final String AUTHORIZE = "ralnevan.oauth.invokeAuthorizationWithBrowserProcess";
    static final String EASY = "ralnevan.oauth.invokeEasyRegistrationWithBrowserProcess";
    static final String DISCONNECT = "ralnevan.oauth.invokeDisconnectProcess";
    static final String LOGOUT = "ralnevan.oauth.invokeLogoutProcess";

    /** The page's params; the game page passes its client_id on to the authorize requests. */
    static JSONObject page(String... pairs) throws Exception {
        // The pairs alternate key and value: page("prompt", "consent") gives {client_id, prompt:
        // consent}. An odd count throws on pairs[i + 1].
        JSONObject o = new JSONObject().put("client_id", ExampleHostActivity.CLIENT_ID);
        for (int i = 0; i < pairs.length; i += 2) {
            o.put(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** The URL of the next browser the SDK starts (waits for it). */
    static String nextBrowserUrl() throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue("browser started", Host.waitUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so starts that are not an
            // http VIEW are dropped while the helper waits for the browser.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString().startsWith("http")) {
                started[0] = i;
            }
            return started[0] != null;
        }));
        return started[0].getDataString();
    }

    /** The browser's return: the OS hands the callback URL to the singleTask host Activity. */
    static void returnFromBrowser(Host host, String callbackUrl) {
        // Calls onNewIntent directly, the path a singleTask activity takes when the browser
        // returns to it.
        new Instrumentation().callActivityOnNewIntent(host.activity, new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl)));
    }

    /** Authorization with prompt=consent from a fresh state: the browser login; returns the page's answer. */
    static JSONObject browserLogin(Host host) throws Exception {
        String id = host.send(AUTHORIZE, page("prompt", "consent"));
        // browse turns the authorize URL into the callback URL a browser would end on.
        returnFromBrowser(host, host.server.browse(nextBrowserUrl()));
        return host.answer(id, 10000);
    }

    /** The widget dialog on top, with the page URL it loads. */
    static WidgetDialog latestWidget() throws Exception {
        // Also waits until the dialog's web view has a loaded URL, which playPage needs.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WidgetDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf(((WidgetDialog) ShadowDialog.getLatestDialog()).getWebView()).getLastLoadedUrl() != null));
        return (WidgetDialog) ShadowDialog.getLatestDialog();
    }

    /** Plays the dialog's page: it navigates to the callback URL the server sends it to. */
    static void playPage(Host host, WidgetDialog dialog) {
        WebView view = dialog.getWebView();
        // The connect cookies tell the server whether a login session exists. Without one, the
        // uninstall page's callback carries login_required.
        String url = host.server.callbackFor(shadowOf(view).getLastLoadedUrl(),
                CookieManager.getInstance().getCookie(host.server.origin()));
        // Handing the URL to shouldOverrideUrlLoading acts as the page navigating there, without
        // loading anything.
        view.getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static void assertError(String error, JSONObject answer) {
        // optString gives "" when the answer has no error, and the failure message shows the whole
        // answer.
        assertEquals(String.valueOf(answer), error, answer.optString("error"));
    }

    @Test
    public void refusesBeforeConfigsAndBadPromptThenAnswersServerError() throws Exception {
        try (Host host = Host.start(false)) {
            // A call before provideConfigs finds no authorize API.
            assertEquals("ServerConfig is not prepared",
                    host.call(AUTHORIZE, page("prompt", "none")).getString("error_description"));
            assertEquals("ServerConfig is not prepared", host.call(EASY, page()).getString("error_description"));
            host.call("ralnevan.provideConfigs", host.server.provideConfigsParams());

            // prompt=login is refused by the SDK with its own description. prompt=none without a
            // session passes the server's login_required through unchanged.
            assertEquals("invalid prompt value = login", host.call(AUTHORIZE, page("prompt", "login")).getString("error_description"));
            // prompt=none without a login session: the server's OAuth error as it came.
            assertError("login_required", host.call(AUTHORIZE, page("prompt", "none")));
        }
    }

    @Test
    public void consentLogsInThroughBrowserThenAnswersAtOnce() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            JSONObject answer = browserLogin(host);
            JSONObject user = host.server.user(session.getUserId());
            // The answer's session_state is the one the server holds for the logged-in user, and
            // its access_token becomes the session id.
            assertEquals(user.getString("session_state"), answer.getString("session_state"));
            assertTrue(answer.has("code") && answer.has("id_token"));
            assertEquals(answer.getString("access_token"), session.getSessionId());
            assertTrue(session.getSessionState().isActive() && session.getSessionState().isVisible());
            assertTrue(CookieManager.getInstance().getCookie(host.server.origin()).contains("rlv_connect_sid="));

            // Connected: prompt=none and prompt=consent both answer the immediate authorization.
            for (String prompt : new String[] {"none", "consent"}) {
                answer = host.call(AUTHORIZE, page("prompt", prompt));
                assertEquals(user.getString("session_state"), answer.getString("session_state"));
                assertEquals(answer.getString("access_token"), session.getSessionId());
            }
            // Once connected, neither prompt starts a browser, so no activity was started.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void changedSessionStateLogsOutAndLogsInAgain() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            String before = browserLogin(host).getString("session_state");
            // After the server changes the state, the next consent authorization logs out first.
            // The user id and active flag are already cleared by the time the browser starts.
            host.server.changeSessionState();

            String id = host.send(AUTHORIZE, page("prompt", "consent"));
            String url = nextBrowserUrl();
            // Logged out with data cleared before the new browser login.
            assertNull(session.getUserId());
            assertFalse(session.getSessionState().isActive());
            returnFromBrowser(host, host.server.browse(url));
            JSONObject answer = host.answer(id, 10000);
            // The new login answers a session_state different from the first one, equal to the
            // server's current value.
            assertFalse(before.equals(answer.getString("session_state")));
            assertEquals(host.server.user(session.getUserId()).getString("session_state"), answer.getString("session_state"));
        }
    }

    @Test
    public void browserLoginErrorsAnswerThePage() throws Exception {
        try (Host host = Host.start(true)) {
            // A 401 from the session token request is answered as invalid_client without a browser
            // login.
            host.server.failNext("/connect/session_token", 401, "invalid_client");
            assertError("invalid_client", host.call(AUTHORIZE, page("prompt", "consent")));

            host.server.denyNextConsent();
            assertError("access_denied", browserLogin(host));

            // The host gives up waiting for the browser (CallbackIntentReceiver.cancel).
            String id = host.send(AUTHORIZE, page("prompt", "consent"));
            nextBrowserUrl();
            // Canceling the callback receiver while the browser is open answers user_canceled and
            // leaves no user logged in.
            RalnevanContext.getInstance(host.activity).getCallbackIntentReceiver().cancel();
            assertError("user_canceled", host.answer(id, 10000));
            assertNull(host.webView.getRalnevanSession().getUserId());
        }
    }

    @Test
    public void easyRegistrationRegistersThroughBrowser() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            // The nickname from the page reaches the server's new user record.
            String id = host.send(EASY, page("nickname", "Rin"));
            returnFromBrowser(host, host.server.browse(nextBrowserUrl()));
            JSONObject answer = host.answer(id, 10000);
            JSONObject user = host.server.user(session.getUserId());
            assertEquals("Rin", user.getString("nickname"));
            assertEquals(user.getString("session_state"), answer.getString("session_state"));
            assertTrue(session.getSessionState().isVisible());

            // Connected: the immediate authorization answers.
            answer = host.call(EASY, page());
            assertEquals(user.getString("session_state"), answer.getString("session_state"));
            assertTrue(answer.has("access_token"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void disconnectKeepsLoginThenConsentRunsInAppDialog() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            browserLogin(host);
            String userId = session.getUserId();
            // Waits for notifications to be turned on after login, so the later false values show
            // that disconnect and logout turned them off.
            assertTrue(Host.waitUntil(() -> host.server.user(userId).optBoolean("notification_state")));

            String id = host.send(DISCONNECT, page());
            WidgetDialog dialog = latestWidget();
            assertTrue(shadowOf(dialog.getWebView()).getLastLoadedUrl().startsWith(host.server.origin() + "/connect/uninstall?"));
            playPage(host, dialog);
            assertEquals("uninstalled", host.answer(id, 10000).getString("result"));
            assertFalse(dialog.isShowing());
            // Disconnect keeps the user id and the active flag, clears the session id and the
            // visible flag, and on the server turns notifications and consent off.
            assertEquals(userId, session.getUserId());
            assertNull(session.getSessionId());
            assertTrue(session.getSessionState().isActive() && !session.getSessionState().isVisible());
            assertFalse(host.server.user(userId).getBoolean("notification_state"));
            assertFalse(host.server.user(userId).getBoolean("consented"));

            // Logged in, not connected: consent_required, then the consent page in a dialog.
            id = host.send(AUTHORIZE, page("prompt", "consent"));
            dialog = latestWidget();
            // Logged in but not connected, consent runs as a dialog page with prompt=consent
            // instead of a browser, and it sets consent back on the server.
            assertTrue(shadowOf(dialog.getWebView()).getLastLoadedUrl().contains("prompt=consent"));
            playPage(host, dialog);
            JSONObject answer = host.answer(id, 10000);
            assertEquals(answer.getString("access_token"), session.getSessionId());
            assertTrue(session.getSessionState().isVisible());
            assertTrue(host.server.user(userId).getBoolean("consented"));
        }
    }

    @Test
    public void logoutClearsSessionAndCookies() throws Exception {
        try (Host host = Host.start(true)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            browserLogin(host);
            String userId = session.getUserId();
            // The login's rlv_connect_sid value, kept to check that logout removes it.
            String sid = CookieUtils.parseCookies(CookieManager.getInstance(), host.server.origin()).get("rlv_connect_sid");
            assertTrue(Host.waitUntil(() -> host.server.user(userId).optBoolean("notification_state")));

            // A cookie whose value contains "=" checks that logout clears such values as well.
            CookieManager.getInstance().setCookie(host.server.origin(), "rlv_pair=k=v");
            String id = host.send(LOGOUT, page());
            WidgetDialog dialog = latestWidget();
            assertTrue(shadowOf(dialog.getWebView()).getLastLoadedUrl().startsWith(host.server.origin() + "/connect/logout?"));
            playPage(host, dialog);
            assertEquals("logged_out", host.answer(id, 10000).getString("result"));
            assertNull(session.getUserId());
            assertNull(session.getDeviceId());
            assertNull(session.getSessionId());
            assertFalse(session.getSessionState().isActive() || session.getSessionState().isVisible());
            assertFalse(CookieManager.getInstance().getCookie(host.server.origin()).contains(sid));
            assertFalse(CookieManager.getInstance().getCookie(host.server.origin()).contains("k=v"));
            // An unparsable URL with a space in the host is expected not to throw.
            CookieUtils.expireCookies("http://bad host/", host.webView.getRalnevanContext().getHttpUtil()); // no throw
            assertFalse(host.server.user(userId).getBoolean("notification_state"));
        }
    }

    @Test
    public void dialogErrorsAndCancelAnswerThePage() throws Exception {
        try (Host host = Host.start(true)) {
            // Without a login session the uninstall page answers login_required.
            String id = host.send(DISCONNECT, page());
            // With no login session, the uninstall page's callback answers login_required.
            playPage(host, latestWidget());
            assertError("login_required", host.answer(id, 10000));

            for (String method : new String[] {DISCONNECT, LOGOUT}) {
                id = host.send(method, page());
                // Canceling either dialog answers user_canceled with description canceled.
                latestWidget().cancel();
                JSONObject answer = host.answer(id, 10000);
                assertError("user_canceled", answer);
                assertEquals("canceled", answer.getString("error_description"));
            }
        }
    }
}
