/*
 * Robolectric tests for a GCM push, from the ordered broadcast through the manifest's receiver to
 * GcmIntentService and on to what onHandleIntent does with it. The receiver starts the service
 * with the push's extras under a wake lock, which onHandleIntent releases. Depending on the static
 * client and listener set on RemoteNotification, a push is consumed by the client, passed to the
 * listener, or posted as a notification tagged with its collapse key. Because the client and
 * listener are static, tearDown clears both after each test. deliver runs the broadcast and then
 * the service on the test thread, and posted waits for the notification to show up.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.R;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** A GCM push through the manifest's receiver to the service and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    /**
     * Intents given to the test listener, checked to see whether a push reached it.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @After
    public void tearDown() {
        // Static hooks outlive a test, so clearing them stops one test's client or listener from
        // acting in the next.
        RemoteNotification.setRemoteNotificationListener(null);
        RemoteNotification.setRemoteNotificationClient(null);
    }

    /**
     * The listener is set before the service is built, so onHandleIntent finds it.
     */
    private GcmIntentService serviceWithListener(Intent intent) {
        RemoteNotification.setRemoteNotificationListener(new RemoteNotificationListener() {
            @Override
            public void handleReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        // create() runs only onCreate, so the tests call onHandleIntent themselves.
        return Robolectric.buildService(GcmIntentService.class, intent).create().get();
    }

    @Test
    public void pushStartsServiceUnderWakeLockAndReachesListener() {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package name and the action is the GCM receive action,
        // matching what the manifest's receiver listens for.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "hello");
        app.sendOrderedBroadcast(push, null);
        // Idling runs the receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();

        // The started service intent carries the push's extras, here the message.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("hello", started.getStringExtra("message"));
        // The wake lock is taken by the receiver and still held while the service has not yet run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        serviceWithListener(started).onHandleIntent(started);
        assertEquals(1, received.size());
        assertEquals("hello", received.get(0).getStringExtra("message"));
        // Handling the intent releases the lock.
        assertFalse(lock.isHeld());
        // The lock is gone: a second release does nothing.
        assertFalse(GcmBroadcastReceiver.completeWakefulIntent(started));
    }

    @Test
    public void intentWithoutExtrasIsSkipped() {
        // An intent with no extras is skipped, so the listener never sees it.
        Intent bare = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        serviceWithListener(bare).onHandleIntent(bare);
        assertTrue(received.isEmpty());
    }

    /** A push through the manifest's receiver to the service, as the OS delivers it. */
    private static void deliver(Intent push) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the GCM receive action and the app's package category on the caller's intent before
        // broadcasting it.
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Runs the service's work on the calling thread.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private static Notification posted(String tag) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the collapse key as tag with id 1 and may appear after
        // deliver returns, so this polls for it.
        Host.waitUntil(() -> shadowOf(manager).getNotification(tag, 1) != null);
        return shadowOf(manager).getNotification(tag, 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void iconUrlPushPostsNormalLayoutWithServedIconAndClientTweak() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG; a width of 3 later proves the served image was used.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        // Port 0 lets the system choose a free loopback port, read back through
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        try {
            RemoteNotification.setRemoteNotificationClient(new RemoteNotificationClient() {
                // Returning false leaves the push unconsumed, so processing goes on to the
                // notification.
                public boolean handleMessage(Context context, Intent intent) {
                    return false;
                }

                public void tweakNotification(Notification notification, Context context, Intent intent) {
                    // Setting number to 7 shows tweakNotification runs on the notification that
                    // gets posted.
                    notification.number = 7;
                }
            });
            deliver(new Intent().putExtra("message", "hello").putExtra("collapseKey", "news")
                    .putExtra("extras", "{\"level\":3}")
                    .putExtra("iconUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/icon.png"));

            Notification notification = posted("news");
            assertEquals(7, notification.number);
            assertEquals(R.layout.ralnevan_sas_notification_normal, notification.contentView.getLayoutId());
            View view = notification.contentView.apply(app, new FrameLayout(app));
            assertEquals("Ralnevan Shell App SDK", text(view, R.id.ralnevan_sas_notification_title));
            assertEquals("hello", text(view, R.id.ralnevan_sas_notification_text));
            ImageView image = (ImageView) view.findViewById(R.id.ralnevan_sas_notification_image);
            // Width 3 matches the PNG served above.
            assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // Tapping opens the app with the message and its extras.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("hello", open.getStringExtra("message"));
            // Extras values come back as strings: {"level":3} is passed on as {"level":"3"}.
            assertEquals("{\"level\":\"3\"}", open.getStringExtra("extras"));

            // On the service's own worker thread the icon is fetched there: the notification is up
            // before onHandleIntent returns and releases the wake lock.
            Intent later = new Intent().putExtra("message", "later").putExtra("collapseKey", "later")
                    .putExtra("iconUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/icon.png");
            GcmIntentService service = Robolectric.buildService(GcmIntentService.class, later).create().get();
            // join waits for the worker, so the notification can be checked without polling.
            Thread worker = new Thread(() -> service.onHandleIntent(later));
            worker.start();
            worker.join();
            assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("later", 1));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void largeIconPushWithoutUrlShowsAppIconLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The largeIcon style with no iconUrl uses the large-icon layout and still shows an image.
        deliver(new Intent().putExtra("message", "big").putExtra("collapseKey", "k").putExtra("style", "largeIcon"));
        Notification notification = posted("k");
        assertEquals(R.layout.ralnevan_sas_notification_largeicon, notification.contentView.getLayoutId());
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("big", text(view, R.id.ralnevan_sas_notification_text));
        assertNotNull(((ImageView) view.findViewById(R.id.ralnevan_sas_notification_image)).getDrawable());
    }

    @Test
    public void clientConsumingPushStopsListenerAndNotification() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> consumed = new ArrayList<Intent>();
        RemoteNotification.setRemoteNotificationClient(new RemoteNotificationClient() {
            public boolean handleMessage(Context context, Intent intent) {
                // add returns true, so the client consumes every push.
                return consumed.add(intent);
            }

            public void tweakNotification(Notification notification, Context context, Intent intent) {
            }
        });
        RemoteNotification.setRemoteNotificationListener(new RemoteNotificationListener() {
            public void handleReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        deliver(new Intent().putExtra("message", "mine"));
        assertEquals("mine", consumed.get(0).getStringExtra("message"));
        // A consumed push reaches neither the listener nor the notification manager.
        assertTrue(received.isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void listenerDisplaysDefaultNotification() throws Exception {
        RemoteNotification.setRemoteNotificationListener(new RemoteNotificationListener() {
            public void handleReceive(Context context, Intent intent) {
                // The listener asks for the SDK's default notification, checked through its
                // standard title and text extras.
                RemoteNotification.displayStatusBarNotification(context, intent);
            }
        });
        deliver(new Intent().putExtra("message", "plain").putExtra("collapseKey", "c"));
        Notification notification = posted("c");
        assertEquals("Ralnevan Shell App SDK", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("plain", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The default notification is auto-cancel, so tapping it dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void extractPayloadFromIntent() {
        Intent intent = new Intent().putExtra("message", "m").putExtra("collapseKey", "ck")
                .putExtra("iconUrl", "http://127.0.0.1/i.png").putExtra("extras", "{\"n\":3,\"s\":\"x\"}");
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
        assertEquals("m", payload.getMessage());
        assertEquals("ck", payload.getCollapseKey());
        assertEquals("http://127.0.0.1/i.png", payload.getIconUrl());
        // With no style extra, the style is STYLE_NORMAL.
        assertEquals(RemoteNotificationPayload.STYLE_NORMAL, payload.getStyle());
        // Numbers in the extras JSON come back as strings: "n":3 reads as "3".
        assertEquals("3", payload.getExtras().get("n"));
        assertEquals("x", payload.getExtras().get("s"));
    }
}
