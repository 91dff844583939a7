/*
 * Tests helpers that work on a started host's context and session: expiring a session through
 * DebugHelper, the lifecycle and tracking listeners, FOXHelper's app id and tracking cookie,
 * opening a URL in the browser, and the SDK version. Most steps go through provideConfigs bridge
 * calls to Host's server. Listener calls and callback answers go into events as strings in the
 * order they arrive, so one equality check covers both the order and the count.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.FOXHelper;
import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.LifecycleEventListener;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DebugHelper, the session listeners, FOXHelper, openInBrowser and getSdkVersion. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * JUnit makes a new instance for each test, so events starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void expireSessionEndsTheLoggedInSessionAtTheServer() throws Exception {
        try (Host host = Host.start(true)) {
            host.login();
            // Records the response body on success and the error code as text on failure.
            DebugHelper.OnComplete callback = new DebugHelper.OnComplete() {
                @Override
                public void onSuccess(String responseData) {
                    events.add(responseData);
                }

                @Override
                public void onError(RalnevanError error) {
                    events.add(String.valueOf(error.getCode()));
                }
            };
            DebugHelper.expireSession(host.webView.getRalnevanContext(), host.webView.getRalnevanSession(), callback);
            // The first call must answer before the second starts, so that the second meets the
            // already-expired session.
            assertTrue(Host.waitUntil(() -> events.size() == 1));
            DebugHelper.expireSession(host.webView.getRalnevanContext(), host.webView.getRalnevanSession(), callback);
            assertTrue(Host.waitUntil(() -> events.size() == 2));
            assertEquals(Arrays.asList("{\"expired\":true}", "400"), events); // the session cookie went with it
        }
    }

    @Test
    public void provideConfigsFiresLifecycleAndTrackingListeners() throws Exception {
        try (Host host = Host.start(false)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            session.setLifecycleEventListener(new LifecycleEventListener() {
                @Override
                public void onInitialize() {
                    events.add("initialize");
                }

                @Override
                public void onLoad() {
                    events.add("load");
                }
            });
            // The tracking listener has a single method, so a lambda is enough.
            session.setTrackingEventListener(() -> events.add("tracking"));
            // provideConfigs runs twice so that one-time events can be told apart from repeated
            // ones.
            for (int i = 0; i < 2; i++) {
                assertNotNull(host.call("ralnevan.provideConfigs", host.server.provideConfigsParams()));
            }
            // The tracking and initialize events fire only on the first provideConfigs, and load
            // fires on each of the two calls.
            assertEquals(Arrays.asList("tracking", "initialize", "load", "load"), events);
        }
    }

    @Test
    public void foxHelperGivesAppIdByStageAndTheTrackingCookie() throws Exception {
        try (Host host = Host.start(false)) {
            RalnevanSession session = host.webView.getRalnevanSession();
            // Before any provideConfigs, both helpers answer with an empty string, not null.
            assertEquals("", FOXHelper.getAppId(session));
            assertEquals("", FOXHelper.getTrackingCookie(session));
            JSONObject params = host.server.provideConfigsParams();
            assertNotNull(host.call("ralnevan.provideConfigs", params));
            // With the configs as the server first provides them, the app id carries the ".dev"
            // suffix and the tracking cookie is found.
            assertEquals("12345a.dev", FOXHelper.getAppId(session));
            assertEquals(host.server.trackingCookieValue(), FOXHelper.getTrackingCookie(session));

            // The same params object is changed and sent again, so only the tracking cookie key
            // differs from the first call.
            params.getJSONObject("cookie_configs").put("tracking_cookie_key", "rlv_tracking_P"); // production
            assertNotNull(host.call("ralnevan.provideConfigs", params));
            assertEquals("12345a", FOXHelper.getAppId(session));
            assertEquals("", FOXHelper.getTrackingCookie(session)); // no cookie of that name
        }
    }

    @Test
    public void openInBrowserStartsAViewForThisAppAndSdkVersionIs142() throws Exception {
        try (Host host = Host.start(false)) {
            // openInBrowser starts the activity through the given activity, so the application
            // shadow records the intent.
            host.webView.getRalnevanContext().openInBrowser(host.activity, Uri.parse("https://example.com/news"));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://example.com/news", intent.getDataString());
            // The browser application id extra holds this app's own package name.
            assertEquals(host.activity.getPackageName(), intent.getStringExtra("com.android.browser.application_id"));
            assertEquals("1.4.2", RalnevanContext.getSdkVersion());
        }
    }
}
