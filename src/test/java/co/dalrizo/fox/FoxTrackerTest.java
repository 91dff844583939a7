/*
 * Robolectric tests that drive FoxTracker against a local FoxTrackingServer and check which events
 * reach it, what their JSON bodies carry, which SharedPreferences flags get written and how often
 * the completion listener fires. setUp opens the prefs file, starts the server and resets the
 * FoxSdk singleton through newProcess. activate then points a config at the server. Sends finish
 * asynchronously, so tests poll with await until the server has recorded enough requests, and use
 * settle to show that a send did not happen. tearDown stops the server after each test.
 */
package co.dalrizo.fox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.fox.FoxTrackingServer;

@RunWith(RobolectricTestRunner.class)
public class FoxTrackerTest {

    /**
     * The server is started with these same three values, so it accepts only bodies carrying this
     * id and key and signed with this salt; a config with another salt gets 401.
     */
    private static final int APP_ID = 42;
    private static final String KEY = "Key123";
    private static final String SALT = "Salt456";

    /** How a host points the tracker at its server: FoxConfig's settings are reachable only so. */
    static class ServerConfig extends FoxConfig {
        ServerConfig(Context context, int appId, String key, String salt, String url, String fallback) {
            super(context, appId, key, salt);
            // A null fallback gives the tracker no second address.
            serverUrl = url;
            fallbackUrl = fallback;
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private FoxTrackingServer server;
    /**
     * newProcess never resets this counter, so it keeps counting across simulated launches within
     * one test.
     */
    private final AtomicInteger completes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same file the SDK keeps fox_sent_cv and RE_SEND in, so these flags outlive
        // newProcess as they would outlive a real process.
        prefs = app.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE);
        // Port 0 lets the OS pick a free port; url() reports the one actually bound.
        server = FoxTrackingServer.start(0, APP_ID, KEY, SALT);
        newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** FoxSdk is a process singleton that outlives a test: start each from a fresh process's state. */
    private void newProcess() throws Exception {
        // Clearing config and context leaves the SDK unactivated, which activateRejects... checks
        // with assertNull.
        FoxSdk.INSTANCE.config = null;
        FoxSdk.INSTANCE.context = null;
        // Each simulated launch gets a fresh option whose listener feeds the shared counter.
        FoxSdk.INSTANCE.trackOption = new FoxTrackOption().setCompleteListener(new FoxTrackOption.CompleteListener() {
            @Override
            public void onComplete() {
                completes.incrementAndGet();
            }
        });
        // state is private, so it is set through reflection.
        Field state = FoxSdk.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(FoxSdk.INSTANCE, 1);
    }

    private void activate() {
        // Has no fallback URL, so a failing send has nowhere else to go.
        new ServerConfig(app, APP_ID, KEY, SALT, server.url(), null).activate();
    }

    /**
     * Each round idles the main looper so posted callbacks run, then sleeps 20 ms so other threads
     * can progress; fail throws, ending the loop after 15 s.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted in the same moment the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Callable<Boolean> received(final String event, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uses at least rather than exactly, so an extra request doesn't stall the wait;
                // after two deeplinks, count 2 is met.
                return server.requests(event).size() >= count;
            }
        };
    }

    /** Runs the looper and pool threads long enough for a send that shouldn't happen to show. */
    private static void settle() throws Exception {
        // 75 rounds of 20 ms give at least 1.5 s for an unwanted request or callback to appear.
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Activity launch(String deeplink) {
        // get() without create() runs no lifecycle; the activity only carries the VIEW intent with
        // the deeplink.
        return Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))).get();
    }

    @Test
    public void activateRejectsEachBadInputAndActivatesWithAGoodOne() {
        // Each row breaks one input: null context, app id 0 or -1, key or salt null, empty or
        // holding a '-' or space.
        Object[][] bad = {
                { null, APP_ID, KEY, SALT }, { app, 0, KEY, SALT }, { app, -1, KEY, SALT },
                { app, APP_ID, null, SALT }, { app, APP_ID, "", SALT }, { app, APP_ID, "key-1", SALT },
                { app, APP_ID, KEY, null }, { app, APP_ID, KEY, "" }, { app, APP_ID, KEY, "salt 1" },
        };
        for (Object[] in : bad) {
            try {
                new FoxConfig((Context) in[0], (Integer) in[1], (String) in[2], (String) in[3]).activate();
                fail("accepted " + Arrays.toString(in));
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the rejected configs was installed as the SDK's config.
        assertNull(FoxSdk.INSTANCE.config);

        FoxConfig config = new ServerConfig(app, APP_ID, KEY, SALT, server.url(), null);
        config.activate();
        assertSame(config, FoxSdk.INSTANCE.config);
        assertSame(app, FoxSdk.INSTANCE.context);
    }

    @Test
    public void trackInstallSendsOnceWithTheReceiversReferrerAndCompletesOnce() throws Exception {
        // The referrer broadcast comes before activation; idling delivers it so it is stored
        // before trackInstall reads it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        shadowOf(Looper.getMainLooper()).idle();
        activate();

        FoxTracker.trackInstall();
        await(received("install", 1));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return completes.get() == 1;
            }
        });
        JSONObject body = server.requests("install").get(0).body;
        assertEquals("utm_source=ads", body.getString("referrer"));
        assertEquals(app.getPackageName(), body.getString("package"));
        assertEquals("default", body.getString("mode"));
        assertTrue(prefs.getBoolean("fox_sent_cv", false));

        // the next launch: a fresh process finds the install sent
        newProcess();
        activate();
        FoxTracker.trackInstall();
        settle();
        assertEquals(1, server.requests("install").size());
        assertEquals(1, completes.get());
    }

    @Test
    public void deeplinkBeforeActivationIsSavedAndActivationSendsIt() throws Exception {
        // Called before activate, so the link can't be sent and is saved with the RE_SEND flag
        // instead.
        FoxTracker.trackDeeplinkLaunch(launch("fox://open?item=7"));
        assertTrue(prefs.getBoolean("RE_SEND", false));
        // no install was sent yet, so there is no completion to replay and no device info
        assertEquals(0, completes.get());

        activate();
        await(received("deeplink", 1));
        JSONObject body = server.requests("deeplink").get(0).body;
        assertEquals("fox://open?item=7", body.getString("deeplink"));
        // With no custom data given, the field is sent as an empty string.
        assertEquals("", body.getString("custom_data"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !prefs.contains("RE_SEND");
            }
        });
        assertEquals(0, server.requests("device_info").size());
    }

    @Test
    public void deeplinkAfterActivationIsSentAtOnceWithDeviceInfoForItsTtl() throws Exception {
        // Simulates an install sent on an earlier launch.
        prefs.edit().putBoolean("fox_sent_cv", true).commit();
        final JSONObject[] reply = new JSONObject[1];
        FoxSdk.INSTANCE.trackOption.callback = new FoxTrackOption.Callback() {
            @Override
            public void onResult(Context context, JSONObject response) {
                reply[0] = response;
            }
        };
        activate();

        FoxTracker.trackDeeplinkLaunch(launch("fox://open?item=8"));
        // the install was sent on an earlier launch: its completion is replayed once
        assertEquals(1, completes.get());
        await(received("deeplink", 1));
        assertEquals("fox://open?item=8", server.requests("deeplink").get(0).body.getString("deeplink"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        assertEquals("device_info", reply[0].getString("event"));

        // A second deeplink within the device info TTL; settle gives a second device_info send
        // time to show before counting.
        FoxTracker.trackDeeplinkLaunch(launch("fox://open?item=9"));
        await(received("deeplink", 2));
        settle();
        assertEquals(1, server.requests("device_info").size());
        assertEquals(1, completes.get());
    }

    @Test
    public void trackSessionSendsASessionEvent() throws Exception {
        activate();
        FoxTracker.trackSession();
        await(received("session", 1));
        assertEquals(APP_ID, server.requests("session").get(0).body.getInt("app_id"));
    }

    @Test
    public void aFailedSendGoesToTheFallbackAndARefusedInstallIsNotMarkedSent() throws Exception {
        // Once stopped, its port refuses connections, so the primary send fails and the session
        // must arrive through the fallback.
        FoxTrackingServer down = FoxTrackingServer.start(0, APP_ID, KEY, SALT);
        down.stop();
        new ServerConfig(app, APP_ID, KEY, SALT, down.url(), server.url()).activate();
        FoxTracker.trackSession();
        await(received("session", 1));

        // the server refuses a body signed with another salt
        newProcess();
        // The other salt makes the signature wrong, so the server answers 401 and records nothing.
        new ServerConfig(app, APP_ID, KEY, "Other789", server.url(), null).activate();
        FoxTracker.trackInstall();
        // Waits twice as long, so a late retry or flag write has time to appear before the
        // asserts.
        settle();
        settle();
        assertFalse(prefs.getBoolean("fox_sent_cv", false));
        assertEquals(0, completes.get());
    }
}
