/*
 * Tests AdEventReporter's launch event against the platform server that Host runs. The first
 * launch posts fire_install once and answers with a browser URL, a later launch answers with a
 * local intent URI, and a launch without a tracking cookie fails and posts nothing. LaunchEvent's
 * id checks are covered as well. configuredReporter first runs provideConfigs through the bridge,
 * then builds the reporter from that web view's context and session. Every callback answer lands
 * as one string in results, so order and text can be compared directly.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/** The launch event (fire install once per install) and AdEvent's id rules. */
@RunWith(RobolectricTestRunner.class)
public class LaunchEventTest {

    /**
     * JUnit makes a new instance for each test, so results starts empty; onSuccess adds
     * "launchBrowser deepLink" and onError adds "code description".
     */
    private final List<String> results = new ArrayList<>();
    private final AdEventReporter.OnSendLaunchEventComplete callback = new AdEventReporter.OnSendLaunchEventComplete() {
        @Override
        public void onSuccess(boolean launchBrowser, String deepLink) {
            results.add(launchBrowser + " " + deepLink);
        }

        @Override
        public void onError(RalnevanError error) {
            results.add(error.getCode() + " " + error.getDescription());
        }
    };

    private static AdEventReporter configuredReporter(Host host) throws Exception {
        // A non-null answer shows the bridge call worked before the reporter is created.
        assertNotNull(host.call("ralnevan.provideConfigs", host.server.provideConfigsParams()));
        return new AdEventReporter(host.webView.getRalnevanContext(), host.webView.getRalnevanSession());
    }

    @Test
    public void firstLaunchFiresInstallAndLaterLaunchesAnswerTheLocalIntent() throws Exception {
        try (Host host = Host.start(false)) {
            // A tracking cookie the connect server did not issue to this app: it asks for the browser.
            CookieManager.getInstance().setCookie(host.server.origin(), host.server.trackingCookieName() + "=fromTheWeb");
            AdEventReporter reporter = configuredReporter(host);
            reporter.sendLaunchEvent(new LaunchEvent("launch"), callback);
            // The first launch needs a server round trip, so the answer is polled for.
            assertTrue(Host.waitUntil(() -> !results.isEmpty()));
            assertEquals("true " + host.server.origin() + "/connect/track?client_id=12345-example", results.get(0));
            PlatformServer.Request fired = host.server.last("/connect/fire_install");
            // fire_install carried the cookie value that was set from the web side.
            assertEquals("fromTheWeb", fired.params.get("tracking_cookie_in_app_webview"));
            // 36 characters is the length of a hyphenated UUID string (32 hex digits and 4
            // hyphens).
            assertEquals(36, fired.params.get("idfa").length());

            reporter.sendLaunchEvent(new LaunchEvent("launch"), callback);
            // No wait is needed here: the second answer is already in results when sendLaunchEvent
            // returns.
            assertTrue(results.get(1).startsWith("false "));
            // substring(6) drops "false " (five letters and a space), which leaves the intent URI
            // that the callback passed as deepLink.
            Intent deepLink = Intent.parseUri(results.get(1).substring(6), Intent.URI_INTENT_SCHEME);
            assertEquals("ralnevan-client://12345-example", deepLink.getDataString());
            assertEquals("com.ralnevan.android.shellappsdk", deepLink.getPackage());
            // Counting every recorded request shows the second launch did not fire install again.
            assertEquals(1, host.server.requests().stream().filter(r -> r.path.equals("/connect/fire_install")).count());
        }
    }

    @Test
    public void launchEventWithoutTrackingCookieFailsWithIllegalState() throws Exception {
        try (Host host = Host.start(false)) {
            // A null callback means the removal is not awaited.
            CookieManager.getInstance().removeAllCookies(null);
            configuredReporter(host).sendLaunchEvent(new LaunchEvent("launch"), callback);
            // The failure is reported synchronously, before any request, so results can be read
            // without waiting.
            assertEquals(Arrays.asList("10012 Tracking cookie is not ready"), results);
            assertNull(host.server.last("/connect/fire_install"));
        }
    }

    @Test
    public void eventIdsMustHaveContentAndNotTheReservedUnderscore() {
        // The constructor throws for a null id, an empty id and one that starts with an
        // underscore.
        for (String id : new String[] {null, "", "_launch"}) {
            assertThrows(IllegalArgumentException.class, () -> new LaunchEvent(id));
        }
        LaunchEvent event = new LaunchEvent("launch");
        // The setter uses the same rule, and a rejected call leaves the earlier id in place, as
        // the next line checks.
        assertThrows(IllegalArgumentException.class, () -> event.setEventId("_install"));
        assertEquals("launch", event.getEventId());
    }
}
