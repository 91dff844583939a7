/*
 * Robolectric tests that drive the SDK's widget dialog from the game page's bridge and check what
 * the game page gets back. Each test opens a Host in try-with-resources, sends the widget bridge
 * call with host.send, and takes the dialog that opens with latestWidget. It then acts on the
 * dialog's WebView by calling its WebViewClient directly and reads the result with host.answer,
 * using the id that send returned. The last test works on the game view's own client instead,
 * covering the Basic-auth dialog and the network-error page.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import static com.ralnevan.android.shellappsdk.bridgehandler.OAuthJobsTest.browserLogin;
import static com.ralnevan.android.shellappsdk.bridgehandler.OAuthJobsTest.latestWidget;
import static com.ralnevan.android.shellappsdk.bridgehandler.OAuthJobsTest.page;
import static com.ralnevan.android.shellappsdk.bridgehandler.OAuthJobsTest.playPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.R;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Widget service dialogs through the bridge, the widget pages' ngcore:// and
 * mailto: commands, and the game view's Basic-auth dialog and network-error page.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * Bridge method that opens a widget dialog; the tests pass page(...) params naming the service
     * and any extra query values.
     */
    private static final String WIDGET = "ralnevan.ui.invokeWidgetServiceProcess";

    /** The widget page's own bridge call. */
    private static void pageCalls(WebView view, String method, JSONObject params) throws Exception {
        // Same message shape the game page sends (id, method, params); the fixed id only has to be
        // present, since the answer under test is the one for the game page's call.
        JSONObject message = new JSONObject().put("id", "w1").put("method", method).put("params", params);
        // The JSON goes URL-encoded into the fragment of a ralnevan-client-bridge: URL, so the
        // bridge message reaches the dialog's client as an ordinary navigation with no page
        // script.
        view.getWebViewClient().shouldOverrideUrlLoading(view, "ralnevan-client-bridge:#" + Uri.encode(message.toString()));
    }

    private static void navigate(WebView view, String url) {
        // The client must claim the URL (return true); the URL is the failure message, so a broken
        // command is named.
        assertTrue(url, view.getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Idles the main looper so work posted by the command, such as a dismiss, load, toast or
        // activity start, has run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCanceled(JSONObject answer) throws Exception {
        // A canceled answer keeps its error under "extra", unlike a page-sent error, which arrives
        // at the top level.
        assertEquals("user_canceled", answer.getJSONObject("extra").getString("error"));
    }

    @Test
    public void userUpgradeAnswersTheCallbackParams() throws Exception {
        try (Host host = Host.start(true)) {
            // Temporary users make browserLogin sign in a temporary user, so the final check can
            // see the upgrade clear the server's temporary flag.
            host.server.setTemporaryUsers(true);
            browserLogin(host);
            // The user id is taken before the upgrade so the server record can be looked up
            // afterwards.
            String userId = host.webView.getRalnevanSession().getUserId();

            String id = host.send(WIDGET, page("service", "user_upgrade"));
            WidgetDialog dialog = latestWidget();
            Uri url = Uri.parse(shadowOf(dialog.getWebView()).getLastLoadedUrl());
            assertEquals("/connect/user_upgrade", url.getPath());
            // The service name picks the page path and is not passed on as a query parameter.
            assertNull(url.getQueryParameter("service"));
            // The page reopening itself through open_with_new_view keeps the upgrade's listener.
            navigate(dialog.getWebView(), "ngcore:///open_with_new_view#url=" + Uri.encode(url.toString()));
            playPage(host, dialog);
            // The upgrade's answer comes through the listener kept across the reopen; a result of
            // "upgraded" shows the callback params reached the game page.
            assertEquals("upgraded", host.answer(id, 10000).getString("result"));
            assertFalse(dialog.isShowing());
            assertFalse(host.server.user(userId).getBoolean("temporary"));
        }
    }

    @Test
    public void serviceAnswersThroughTheWidgetPageBridgeOrCancel() throws Exception {
        try (Host host = Host.start(true)) {
            String id = host.send(WIDGET, page("service", "invite", "campaign", "spring"));
            WidgetDialog dialog = latestWidget();
            Uri url = Uri.parse(shadowOf(dialog.getWebView()).getLastLoadedUrl());
            // Clearing the query compares origin and path alone: service "invite" loads
            // /widget/invite on the test server.
            assertEquals(host.server.origin() + "/widget/invite", url.buildUpon().clearQuery().build().toString());
            assertEquals("spring", url.getQueryParameter("campaign"));
            assertNull(url.getQueryParameter("service"));

            // The page's callback params become the answer as they are: invited 3 reads back as 3,
            // and the dialog closes.
            pageCalls(dialog.getWebView(), "ralnevan.ui.invokeWidgetServiceCallback", new JSONObject().put("invited", 3));
            assertEquals(3, host.answer(id, 10000).getInt("invited"));
            assertFalse(dialog.isShowing());

            // An error from the page goes to the game page as it came.
            id = host.send(WIDGET, page("service", "invite"));
            pageCalls(latestWidget().getWebView(), "ralnevan.ui.invokeWidgetServiceCallback", new JSONObject().put("error", "quota"));
            assertEquals("quota", host.answer(id, 10000).getString("error"));

            id = host.send(WIDGET, page("service", "invite"));
            // Tapping the close button answers the pending call as canceled.
            latestWidget().findViewById(R.id.ralnevan_sas_dialog_close).performClick();
            assertCanceled(host.answer(id, 10000));
        }
    }

    @Test
    public void widgetPageCommands() throws Exception {
        try (Host host = Host.start(true)) {
            Application app = RuntimeEnvironment.getApplication();
            String id = host.send(WIDGET, page("service", "invite"));
            WidgetDialog dialog = latestWidget();
            WebView view = dialog.getWebView();
            ShadowWebView shadow = shadowOf(view);

            // One app installed for market: links.
            ResolveInfo store = new ResolveInfo();
            // Registers one resolver for this exact market URL, so only com.example.store can open
            // it.
            store.activityInfo = new ActivityInfo();
            store.activityInfo.packageName = "com.example.store";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), store);
            String market = Uri.encode("market://details?id=x");

            // Packages are colon-separated; the result comes back by loading
            // javascript:can_launch(n), which is 2 here and 0 for a URL no app handles.
            navigate(view, "ngcore:///can_launch?url=" + market + "&packages=com.other:com.example.store");
            assertEquals("javascript:can_launch(2);", shadow.getLastLoadedUrl());
            navigate(view, "ngcore:///can_launch?url=" + Uri.encode("other://x"));
            assertEquals("javascript:can_launch(0);", shadow.getLastLoadedUrl());

            // With a listed installed package, out starts an activity aimed at that package with
            // the URL as its data.
            navigate(view, "ngcore:///out?url=" + market + "&packages=com.example.store");
            Intent out = shadowOf(app).getNextStartedActivity();
            assertEquals("com.example.store", out.getPackage());
            assertEquals("market://details?id=x", out.getDataString());
            navigate(view, "ngcore:///out?url=" + Uri.encode("other://x"));
            assertEquals(app.getString(R.string.ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device),
                    ShadowToast.getTextOfLatestToast());
            navigate(view, "ngcore:///out?url=details");
            // A URL with no scheme also toasts, making two toasts in all.
            assertEquals(2, ShadowToast.shownToastCount());

            // The apostrophe in the account name shows it is placed inside double quotes in the
            // callback without escaping.
            shadowOf(AccountManager.get(app)).addAccount(new Account("rin.o'neil@example.com", "com.google"));
            navigate(view, "ngcore:///get_account");
            assertEquals("javascript:get_account(\"rin.o'neil@example.com\");", shadow.getLastLoadedUrl());

            navigate(view, "ngcore:///webview_api#command=can_execute_onetime_command");
            // The reply calls recv_ plus the command name, with a space after "javascript:".
            assertEquals("javascript: recv_can_execute_onetime_command(1)", shadow.getLastLoadedUrl());

            String faq = host.server.origin() + "/ralnevan/faq";
            // open_with_new_view loads the URL in the same dialog view.
            navigate(view, "ngcore:///open_with_new_view#url=" + Uri.encode(faq));
            assertEquals(faq, shadow.getLastLoadedUrl());

            navigate(view, "mailto:support@example.com");
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@example.com", mail.getDataString());

            // dismiss_window closes the dialog (the bridge answers canceled) and opens sdk_out in a browser.
            navigate(view, "ngcore:///dismiss_window#sdk_out=" + Uri.encode("http://ad.example/x"));
            assertFalse(dialog.isShowing());
            assertCanceled(host.answer(id, 10000));
            Intent ad = shadowOf(app).getNextStartedActivity();
            assertEquals("http://ad.example/x", ad.getDataString());
            assertTrue(ad.hasCategory(Intent.CATEGORY_BROWSABLE));

            // A page started on a URL the SDK does not allow is stopped.
            boolean[] stopped = {false};
            // A throwaway WebView subclass records stopLoading; the one-slot array lets the
            // anonymous class set the flag.
            view.getWebViewClient().onPageStarted(new WebView(host.activity) {
                @Override
                public void stopLoading() {
                    stopped[0] = true;
                }
            }, "file:///sdcard/x.html", null);
            assertTrue(stopped[0]);

            // With no app for the mail link or the ad link, the dialog still closes.
            shadowOf(app).checkActivities(true);
            id = host.send(WIDGET, page("service", "invite"));
            dialog = latestWidget();
            navigate(dialog.getWebView(), "mailto:support@example.com");
            navigate(dialog.getWebView(), "ngcore:///dismiss_window#sdk_out=" + Uri.encode("other://x"));
            assertFalse(dialog.isShowing());
            assertCanceled(host.answer(id, 10000));
        }
    }

    /** Records what the client does with an authentication request. */
    private static final class Auth extends HttpAuthHandler {
        /**
         * Kept in call order as "user:password" or "cancel", compared through the list's toString.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void proceed(String user, String password) {
            calls.add(user + ":" + password);
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    @Test
    public void basicAuthDialogAndNetworkErrorPage() throws Exception {
        try (Host host = Host.start(false)) {
            WebView view = host.webView;
            WebViewClient client = view.getWebViewClient();
            // The host and the realm "members" are passed as the auth request's host and realm.
            String host1 = "127.0.0.1";

            Auth auth = new Auth();
            client.onReceivedHttpAuthRequest(view, auth, host1, "members");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog's view is a LinearLayout holding the user field first and the password
            // field second.
            LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
            ((EditText) fields.getChildAt(0)).setText("rin");
            ((EditText) fields.getChildAt(1)).setText("secret");
            assertEquals("password masked", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ((EditText) fields.getChildAt(1)).getInputType());
            // The positive button proceeds with the typed values and the dialog closes; idling
            // lets posted work finish first.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[rin:secret]", auth.calls.toString());
            assertFalse(dialog.isShowing());

            auth = new Auth();
            client.onReceivedHttpAuthRequest(view, auth, host1, "members");
            // The negative button cancels the request instead of proceeding.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[cancel]", auth.calls.toString());

            String failing = host.server.origin() + "/game?a=1&b=2";
            // A host-lookup failure replaces the page with an error page loaded through
            // loadDataWithBaseURL.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", failing);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
            // The failing URL is the base URL of the error page.
            assertEquals(failing, page.baseUrl);
            assertTrue(page.data, page.data.contains("<h1>ネットワークエラー</h1>"));
            // The retry link points back to the failing URL, with & escaped as &amp; in the HTML.
            assertTrue(page.data, page.data.contains("<a href=\"" + host.server.origin() + "/game?a=1&amp;b=2\">"));
        }
    }
}
