package com.ralnevan.android.shellappsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralnevan.android.shellappsdk.example.ExampleHostActivity;
import com.ralnevan.android.shellappsdk.example.ExampleRunner;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * Test support: the example host app started on the platform's stand-in server, in a fresh SDK
 * process state (the SDK's singletons outlive a test in one Robolectric sandbox).
 */
public final class Host implements AutoCloseable {

    public final PlatformServer server;
    public final ExampleHostActivity activity;
    public final RalnevanWebView webView;

    private Host() throws Exception {
        reset("com.ralnevan.android.shellappsdk.RalnevanContext", "instance");
        reset("com.ralnevan.android.shellappsdk.session.RalnevanSession", "instance");
        reset("com.ralnevan.android.shellappsdk.api.RalnevanNotification", "instance");
        reset("com.ralnevan.android.shellappsdk.billing.PurchaseController", "instance");
        reset("com.ralnevan.android.shellappsdk.billing.PurchaseController", "running");
        reset("com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller", "instance");
        reset("com.ralnevan.android.shellappsdk.util.AdIdHelper", "instance");
        reset("com.ralnevan.android.shellappsdk.util.AdIdHelper", "cachedAdId");
        reset("com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService", "notificationClient");
        reset("com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService", "notificationListener");
        server = new PlatformServer(0, ExampleHostActivity.CLIENT_ID, ExampleHostActivity.CLIENT_SECRET);
        activity = ExampleRunner.startHost(server);
        webView = activity.getWebView();
    }

    /** Starts the host; with configure, the page first calls ralnevan.provideConfigs. */
    public static Host start(boolean configure) throws Exception {
        Host host = new Host();
        if (configure && host.call("ralnevan.provideConfigs", host.server.provideConfigsParams()) == null) {
            throw new AssertionError("no provideConfigs answer");
        }
        return host;
    }

    private static void reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
    }

    /** The page's bridge call; the answer it receives, or null if none within 10 s. */
    public JSONObject call(String method, JSONObject params) throws Exception {
        return ExampleRunner.answer(webView, ExampleRunner.callBridge(webView, method, params), 10000);
    }

    /** A bridge call whose answer comes later (or never); returns its id for {@link #answer}. */
    public String send(String method, JSONObject params) throws Exception {
        return ExampleRunner.callBridge(webView, method, params);
    }

    public JSONObject answer(String id, long timeoutMillis) throws Exception {
        return ExampleRunner.answer(webView, id, timeoutMillis);
    }

    /**
     * Logs a new user in as the page does (prompt=consent, the browser played by the server, its
     * callback handed to the host); returns the session's user id.
     */
    public String login() throws Exception {
        String id = send("ralnevan.oauth.invokeAuthorizationWithBrowserProcess",
                new JSONObject().put("client_id", ExampleHostActivity.CLIENT_ID).put("prompt", "consent"));
        Intent[] browser = new Intent[1];
        if (!waitUntil(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            throw new AssertionError("no browser started");
        }
        String back = server.browse(browser[0].getDataString());
        webView.getRalnevanContext().getCallbackIntentReceiver().onReceiveIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        if (answer(id, 10000) == null) {
            throw new AssertionError("no login answer");
        }
        return webView.getRalnevanSession().getUserId();
    }

    /** Idles the main looper until the condition holds or 10 s pass. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
