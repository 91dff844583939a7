/*
 * Tests for GcmRegistrar, which registers with GCM asynchronously and reports through a callback.
 * It saves the registration id in shared preferences along with the app's version code.
 * getRegistrationId returns an empty string when nothing is saved or when the saved version
 * differs from the current one.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.RalnevanContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration with GCM and the saved registration id. */
@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {

    @Test
    public void registerSavesIdForThisAppVersion() throws Exception {
        try (Host host = Host.start(false)) {
            GcmRegistrar registrar = new GcmRegistrar(RalnevanContext.getInstance(host.activity));
            // Nothing is saved yet, so the id is empty.
            assertEquals("", registrar.getRegistrationId());
            final List<Object> results = new ArrayList<>();
            // The callback may run later, so the test polls until it has a result.
            registrar.register("31415926535", new GcmRegistrar.RegistrationCallback() {
                public void onSuccess() {
                    results.add("ok");
                }

                public void onFailure(Throwable error) {
                    results.add(error);
                }
            });
            assertTrue(Host.waitUntil(() -> !results.isEmpty()));
            assertEquals("ok", results.get(0));
            assertTrue(registrar.getRegistrationId().startsWith("31415926535:"));
        }
    }

    @Test
    public void idSavedUnderAnotherAppVersionIsNotReturned() throws Exception {
        try (Host host = Host.start(false)) {
            RalnevanContext context = RalnevanContext.getInstance(host.activity);
            int versionCode = context.getAppIdentity().getVersionCode();
            // Writes the preferences file and keys the registrar reads directly, with a version
            // one below the current one; commit() writes before the read below.
            context.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.storage.gcm", Context.MODE_PRIVATE)
                    .edit().putString("registration_id", "old-id").putInt("app_version", versionCode - 1).commit();
            assertEquals("", new GcmRegistrar(context).getRegistrationId());
        }
    }
}
