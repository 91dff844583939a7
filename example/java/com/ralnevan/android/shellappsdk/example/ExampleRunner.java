package com.ralnevan.android.shellappsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * Runs the example host app under Robolectric against the platform's stand-in server, and plays
 * the game page: it calls ralnevan.provideConfigs through the bridge and prints the SDK's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    private static final String ANSWER_PREFIX = "javascript:ralnevan.bridge.android.invokeResponseCallback(";
    private static int lastCallId = 0;

    /**
     * Starts the host Activity on the server's game page, as the launcher does. The page's load
     * would set the tracking cookie; under Robolectric no page loads, so it is set here.
     */
    public static ExampleHostActivity startHost(PlatformServer server) {
        CookieManager.getInstance().setCookie(server.origin(),
                server.trackingCookieName() + "=" + server.trackingCookieValue());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_GAME_URL, server.gamePageUrl());
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
    }

    /**
     * The page's call: navigates the web view to a ralnevan-client-bridge: URL.
     *
     * @return The call's id, to wait for its answer with {@link #answer}.
     */
    public static String callBridge(WebView webView, String method, JSONObject params) throws JSONException {
        String id = String.valueOf(++lastCallId);
        JSONObject message = new JSONObject().put("id", id).put("method", method).put("params", params);
        webView.getWebViewClient().shouldOverrideUrlLoading(webView,
                "ralnevan-client-bridge:#" + Uri.encode(message.toString()));
        return id;
    }

    /**
     * Waits up to the timeout for the SDK's answer to the call, the JSON it hands to the page's
     * ralnevan.bridge.android.invokeResponseCallback.
     *
     * @return The answer's result, or null if none came.
     */
    public static JSONObject answer(WebView webView, String id, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && url.startsWith(ANSWER_PREFIX)) {
                JSONObject response = new JSONObject(url.substring(ANSWER_PREFIX.length(), url.length() - 2));
                if (id.equals(response.optString("id"))) {
                    return response.getJSONObject("result");
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void run() throws Exception {
        try (PlatformServer server = new PlatformServer(0, ExampleHostActivity.CLIENT_ID,
                ExampleHostActivity.CLIENT_SECRET)) {
            ExampleHostActivity activity = startHost(server);
            String id = callBridge(activity.getWebView(), "ralnevan.provideConfigs", server.provideConfigsParams());
            System.out.println("provideConfigs answer: " + answer(activity.getWebView(), id, 5000));
            RalnevanSession session = activity.getWebView().getRalnevanSession();
            System.out.println("session: client_id=" + session.getClientId()
                    + ", connect origin=" + session.getDataStore().getConnectOrigin()
                    + ", tracking cookie=" + session.getTrackingCookie());
        }
    }
}
