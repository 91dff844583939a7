/*
 * Static entry points for the app. Each one checks its TrackingState switch, delegates to
 * FoxSdk.INSTANCE, and catches every Throwable, so tracking errors are logged and never reach the
 * caller.
 */
package co.dalrizo.fox;

import android.app.Activity;

import co.dalrizo.common.log.Logger;
import co.dalrizo.fox.state.TrackingState;

public final class FoxTracker {

    /**
     * Tracking installing.
     */
    public static void trackInstall() {
        try {
            if (!TrackingState.INSTANCE.isInstallDisabled()) {
                // Uses any track option stored earlier, or a default one. It starts nothing unless
                // the SDK is activated and the install has not yet been sent.
                FoxSdk.INSTANCE.ensureTrackOption();
            }
        } catch (Throwable e) {
            Logger.exception("auto trackInstall", e);
        }
    }

    /**
     * Tracking and parsing launched by deeplink.
     *
     * @param activity launch activity
     */
    public static void trackDeeplinkLaunch(Activity activity) {
        if (activity == null) return;

        try {
            if (!TrackingState.INSTANCE.isDeeplinkDisabled()) {
                // The context is set before the calls below so they have one even when activation
                // has not supplied it yet.
                FoxSdk.INSTANCE.context = activity.getApplicationContext();
                // Fires any pending completion callback first, then tracks the launch intent's
                // deeplink, then sends device info.
                FoxSdk.INSTANCE.sendCallbackIfNeeded();
                FoxSdk.INSTANCE.trackDeeplink(activity.getIntent(), null);
                FoxSdk.INSTANCE.sendDeviceInfo();
            }
        } catch (Throwable e) {
            Logger.exception("auto trackDeeplinkLaunch", e);
        }
    }

    /**
     * Tracking session.
     */
    public static void trackSession() {
        try {
            if (!TrackingState.INSTANCE.isSessionDisabled()) {
                FoxSdk.INSTANCE.sendSession();
            }
        } catch (Throwable e) {
            Logger.exception("auto trackSession", e);
        }
    }
}
