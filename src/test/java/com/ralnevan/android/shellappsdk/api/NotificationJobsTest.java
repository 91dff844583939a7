/*
 * Tests RalnevanNotification runs started at launch, on resume and by a direct checkAndNotify
 * call. They are checked against Host's server and a local HTTP server that answers the store
 * details request for this package. Before each test the store server starts on a free loopback
 * port, and Handler.redirect points the play.google.com host at it. Appeals are found through
 * ShadowAlertDialog, and store openings through the application's started activities. How each run
 * ends shows in results. storeHits counts page fetches, and storeVersion sets the version the page
 * reports.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.https.Handler;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * RalnevanNotification on launch and resume: client updates, the user upgrade appeal, the
 * client update appeal and the store version (its https page served locally).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private HttpServer store;
    /**
     * Atomic because it is incremented on the server's thread and read on the test thread.
     */
    private final AtomicInteger storeHits = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server thread reads it; the last test
     * changes it to 1.9.0.
     */
    private volatile String storeVersion = "2.0.0";
    /**
     * Holds "ok" or "code description" for each run that ends through the shared callback.
     */
    private final List<String> results = new ArrayList<>();
    private final RalnevanNotification.OnComplete callback = new RalnevanNotification.OnComplete() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(RalnevanError error) {
            results.add(error.getCode() + " " + error.getDescription());
        }
    };

    @Before
    public void startStorePage() throws Exception {
        // Only this exact query (this app's package, hl=ja) gets status 200; any other query still
        // gets the same body but with 404.
        String detailsOfThisApp = "id=" + RuntimeEnvironment.getApplication().getPackageName() + "&hl=ja";
        // Port 0 lets the system pick a free port, read later through getAddress; a backlog of 0
        // means the system default.
        store = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store.createContext("/store/apps/details", exchange -> {
            storeHits.incrementAndGet();
            // The version sits between spaces inside the softwareVersion div.
            byte[] page = ("<div itemprop=\"softwareVersion\"> " + storeVersion + " </div>").getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers before the body is written, so it must be the
            // byte count of page.
            exchange.sendResponseHeaders(detailsOfThisApp.equals(exchange.getRequestURI().getQuery()) ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        store.start();
        // Store page requests for play.google.com now go to this loopback server's base URL.
        Handler.redirect("play.google.com", "http://127.0.0.1:" + store.getAddress().getPort());
    }

    @After
    public void stopStorePage() {
        // stop(0) closes at once without waiting for open exchanges.
        store.stop(0);
    }

    private static JSONObject update(boolean required) throws Exception {
        // latestBuildVersion 2.0.0 equals storeVersion's default, the case in which the appeal is
        // shown; updateAvailabled is the key as the server JSON spells it.
        return new JSONObject().put("updateAvailabled", true).put("updateRequired", required).put("updateMessage", "update?")
                .put("updateUrl", "market://details?id=game").put("updateAppealInterval", 3600).put("latestBuildVersion", "2.0.0");
    }

    /** Host started and configured without the automatic launch run. */
    private static Host configured() throws Exception {
        Host host = Host.start(false);
        // The flag is set before provideConfigs, the call that otherwise starts a launch run as
        // the first test shows.
        host.webView.getRalnevanContext().setNeedExplicitCheckRalnevanNotification(true);
        assertNotNull(host.call("ralnevan.provideConfigs", host.server.provideConfigsParams()));
        return host;
    }

    private void checkAndNotify(Host host) {
        // Every direct run reports to the one shared callback as a RESUME event.
        RalnevanNotification.getInstance(host.webView.getRalnevanContext())
                .checkAndNotify(host.webView, RalnevanNotification.Event.RESUME, callback);
    }

    /** The next appeal shown; its buttons still work (its self-cancel on show has not run). */
    private static AlertDialog nextAppeal(AlertDialog previous) throws Exception {
        // Identity is compared against the previous dialog, so a repeat appeal with the same text
        // still counts as new; null accepts the first one shown.
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the appeal's first button; returns the URI of the activity (store) it started. */
    private static String pressYes(AlertDialog appeal) throws Exception {
        appeal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it pops; getNextStartedActivity
        // removes it from the queue.
        Intent[] started = new Intent[1];
        // The result of waitUntil is ignored here, so if no activity starts, the method returns
        // null and the caller's assert fails.
        Host.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0] == null ? null : started[0].getDataString();
    }

    @Test
    public void launchAppealsOptionalUpdateThenWaitsForItsInterval() throws Exception {
        try (Host host = Host.start(false)) {
            // Passing null gives the server no user upgrade appeal to return.
            host.server.setClientUpdates(update(false), null);
            // The explicit-check flag is not set here, so provideConfigs itself starts the launch
            // run that shows the appeal.
            assertNotNull(host.call("ralnevan.provideConfigs", host.server.provideConfigsParams()));
            AlertDialog appeal = nextAppeal(null);
            assertEquals("launch", host.server.last("/connect/client_updates").params.get("event"));
            assertEquals("update?", shadowOf(appeal).getMessage().toString());
            // Yes starts an activity for the updateUrl from the server's answer.
            assertEquals("market://details?id=game", pressYes(appeal));

            // The appeal time is kept: a run within the interval ends without store page or appeal.
            checkAndNotify(host);
            assertTrue(Host.waitUntil(() -> !results.isEmpty()));
            assertEquals(Arrays.asList("ok"), results);
            // Still 1: only the launch run fetched the store page; the later run stopped before
            // fetching it.
            assertEquals(1, storeHits.get());
            assertSame(appeal, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void resumeAppealsUserUpgradeWhoseYesOpensTheUpgradePage() throws Exception {
        try (Host host = configured()) {
            // With temporary users on, login gives a temporary user that the upgrade page can then
            // make permanent.
            host.server.setTemporaryUsers(true);
            String userId = host.login();
            host.server.setClientUpdates(new JSONObject().put("updateAvailabled", false), new JSONObject()
                    .put("upgradeAppealRequired", true).put("upgradeAppealInterval", 3600).put("upgradeAppealMessage", "upgrade?"));
            // Clearing the flag lets the window becoming visible again start a resume run.
            host.webView.getRalnevanContext().setNeedExplicitCheckRalnevanNotification(false);
            // Robolectric lays out no window: its first show, then to the background and back.
            for (int visibility : new int[] {View.VISIBLE, View.GONE, View.VISIBLE}) {
                host.webView.dispatchWindowVisibilityChanged(visibility);
            }
            AlertDialog appeal = nextAppeal(null);
            assertEquals("resume", host.server.last("/connect/client_updates").params.get("event"));
            assertEquals("upgrade?", shadowOf(appeal).getMessage().toString());

            appeal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Yes opens a WidgetDialog, not a store activity.
            assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WidgetDialog));
            WebView page = ((WidgetDialog) ShadowDialog.getLatestDialog()).getWebView();
            assertTrue(Host.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null));
            // The server works out the redirect its upgrade page would send back, from the loaded
            // URL and the current cookie.
            String back = host.server.callbackFor(shadowOf(page).getLastLoadedUrl(), CookieManager.getInstance().getCookie(host.server.origin()));
            // The web view client returns true, which means it handles that URL itself, and by
            // then the user on the server is no longer temporary.
            assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, back));
            assertFalse(host.server.user(userId).getBoolean("temporary"));

            // That run has ended; the next one is within the upgrade appeal's interval.
            checkAndNotify(host);
            assertTrue(Host.waitUntil(() -> !results.isEmpty()));
            assertEquals(Arrays.asList("ok"), results);
            assertSame(appeal, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void requiredUpdateRepeatsItsAppealBlocksOtherRunsAndEndsWhenTheActivityFinishes() throws Exception {
        try (Host host = configured()) {
            host.server.setClientUpdates(update(true), null);
            checkAndNotify(host);
            AlertDialog appeal = nextAppeal(null);
            // A required update shows its appeal again after each yes: two rounds, each opening
            // the store and then showing a new dialog with the same message.
            for (int i = 0; i < 2; i++) {
                assertEquals("market://details?id=game", pressYes(appeal));
                appeal = nextAppeal(appeal);
                assertEquals("update?", shadowOf(appeal).getMessage().toString());
            }
            checkAndNotify(host);
            // The first run is still waiting on its appeal, so the second call fails at once with
            // 10012, and no wait is needed.
            assertEquals(Arrays.asList("10012 checkAndNotify() is already running"), results);

            // OK while the activity finishes: the store is not opened and the run ends with one error.
            host.activity.finish();
            // Pressing yes once the activity is finishing ends the run instead of opening the
            // store, which gives the second entry in results.
            appeal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.waitUntil(() -> results.size() > 1));
            assertEquals("10012 Activity is finishing", results.get(1));
        }
    }

    @Test
    public void runForARecreatedActivityIsNotEndedByTheEarlierRun() throws Exception {
        try (Host host = configured()) {
            host.server.setClientUpdates(update(false), null);
            // This first run stays open on its appeal while a second run starts for another
            // activity that shares the same context.
            checkAndNotify(host);
            AlertDialog earlier = nextAppeal(null);
            RalnevanWebView recreated = new RalnevanWebView(Robolectric.buildActivity(Activity.class).setup().get());
            recreated.setRalnevanContext(host.webView.getRalnevanContext());
            // Unlike the required-update test, this run is not refused as already running, because
            // it is bound to a different activity's web view.
            RalnevanNotification.getInstance(host.webView.getRalnevanContext()).checkAndNotify(recreated,
                    RalnevanNotification.Event.RESUME, new RalnevanNotification.OnComplete() {
                        public void onSuccess() {
                            results.add("recreated ok");
                        }

                        public void onError(RalnevanError error) {
                            results.add("recreated " + error.getCode());
                        }
                    });
            AlertDialog appeal = nextAppeal(earlier);
            // Declining each appeal ends its own run, and each callback fires once: the earlier
            // run's "ok" comes before the recreated one's.
            earlier.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            appeal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(Host.waitUntil(() -> results.size() > 1));
            assertEquals(Arrays.asList("ok", "recreated ok"), results);
        }
    }

    @Test
    public void uninitializedSessionFailsAndAStoreVersionOtherThanLatestSkipsTheAppeal() throws Exception {
        try (Host host = Host.start(false)) {
            checkAndNotify(host);
            // Without provideConfigs the run fails synchronously, before any request.
            assertEquals(Arrays.asList("10012 RalnevanSession is not initialized yet"), results);
        }
        results.clear();
        // The store server stays up across both hosts within this test, so the new version applies
        // to the second one.
        storeVersion = "1.9.0";
        try (Host host = configured()) {
            host.server.setClientUpdates(update(false), null);
            checkAndNotify(host);
            assertTrue(Host.waitUntil(() -> !results.isEmpty()));
            assertEquals(Arrays.asList("ok"), results);
            // The page was fetched once, but 1.9.0 differs from latestBuildVersion 2.0.0, so no
            // appeal dialog was ever shown.
            assertEquals(1, storeHits.get());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
