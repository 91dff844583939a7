package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** A GCM push through the manifest's receiver to the service (JOBS.md O3, O4). */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    private final List<Intent> received = new ArrayList<Intent>();

    @After
    public void tearDown() {
        RemoteNotification.setRemoteNotificationListener(null);
    }

    private GcmIntentService serviceWithListener(Intent intent) {
        RemoteNotification.setRemoteNotificationListener(new RemoteNotificationListener() {
            @Override
            public void handleReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        return Robolectric.buildService(GcmIntentService.class, intent).create().get();
    }

    @Test
    public void pushStartsServiceUnderWakeLockAndReachesListener() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "hello");
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("hello", started.getStringExtra("message"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        serviceWithListener(started).onHandleIntent(started);
        assertEquals(1, received.size());
        assertEquals("hello", received.get(0).getStringExtra("message"));
        assertFalse(lock.isHeld());
        // The lock is gone: a second release does nothing.
        assertFalse(GcmBroadcastReceiver.completeWakefulIntent(started));
    }

    @Test
    public void intentWithoutExtrasIsSkipped() {
        Intent bare = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        serviceWithListener(bare).onHandleIntent(bare);
        assertTrue(received.isEmpty());
    }
}
