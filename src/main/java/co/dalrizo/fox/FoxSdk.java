/*
 * Process-wide SDK state kept as an enum singleton. activate stores the config and context.
 * startInstallTracking runs the install flow once on a background thread, guarded by the state
 * field and by stored "sent" flags. InstallTracker reports back through onInstallComplete, which
 * marks the run COMPLETED and fires the completion listener. A flag in the "co.dalrizo.fox" shared
 * preferences records that the listener has fired, so it fires at most once. Most entry points
 * return early until activate has set config.
 */
package co.dalrizo.fox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.dalrizo.common.log.Logger;
import co.dalrizo.core.referrer.InstallReferrer;
import co.dalrizo.core.referrer.ReferrerClient;
import co.dalrizo.placeholder.SdkInitializer;
import co.dalrizo.task.BackgroundTask;
import co.dalrizo.task.InstallWaiter;
import co.dalrizo.fox.model.InstallInfo;
import co.dalrizo.fox.tracking.DeeplinkTask;
import co.dalrizo.fox.tracking.DeviceInfoSender;
import co.dalrizo.fox.tracking.InstallInfoProvider;
import co.dalrizo.fox.tracking.InstallTracker;
import co.dalrizo.fox.tracking.NetworkUtils;
import co.dalrizo.fox.tracking.SessionTracker;

public enum FoxSdk implements InstallTracker.InstallTrackerListener {
    INSTANCE;

    public Context context;
    public FoxConfig config;
    public FoxTrackOption trackOption;

    SessionTracker sessionTracker;
    private InstallReferrer installReferrer;

    /**
     * Moves from IDLE to RUNNING when a tracking run starts and to COMPLETED on success. Nothing
     * shown resets it, so only one run can start per process. It is volatile because the
     * background thread and the main thread both touch it.
     */
    private volatile int state = State.IDLE;

    protected final void trackDeeplink(Intent intent, String userId) {
        // An empty userId falls back to the option's custom data. This applies only once a track
        // option has been stored.
        if (trackOption != null && TextUtils.isEmpty(userId)) {
            userId = trackOption.getCustomData();
        }
        DeeplinkTask task = new DeeplinkTask(intent, userId);
        boolean isNeedExecute;
        if (task.context == null) {
            Logger.error("Context must be not null");
            isNeedExecute = false;
        } else if (task.intent != null) {
            // Execution needs a context, an intent, and a parsed deeplink and custom data from the
            // task. Any missing piece drops the call.
            isNeedExecute = task.deeplink != null && task.customData != null;
        } else {
            Logger.error("Intent must be not null");
            isNeedExecute = false;
        }
        if (!isNeedExecute) return;

        // Before activation the deeplink is saved as pending instead of sent. RE_SEND is set only
        // if that save succeeds.
        if (config == null) {
            if (task.savePending(task.context, null, task.deeplink, task.customData)) {
                SharedPreferences prefs = task.context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("RE_SEND", true).apply();
            }
            return;
        }

        task.execute();
    }

    protected final void activate(FoxConfig config) {
        // Activating again only warns. The new config replaces the old one.
        if (this.config != null) {
            Logger.warn("F.O.X SDK was activated multiply");
        }
        this.config = config;
        try {
            // With a null config this returns inside the try, so the debug lines below never run
            // on a null config.
            if (config == null) {
                Log.e("F.O.X", "FoxConfig is not specified yet.");
                return;
            }
            this.sessionTracker = new SessionTracker();
            this.context = config.getContext();

            Logger.setDebug(this.config.isDebugEnabled());

            SdkInitializer.INSTANCE.initialize();

            new DeeplinkTask().execute();
        } catch (Throwable e) {
            Logger.exception("Failed F.O.X SDK initialize.", e);
        }
        Logger.debug("APP_ID : " + this.config.getAppId());
        // The key and salt are always masked in logs. The id and server URL are printed.
        Logger.debug("APP_KEY : ****");
        Logger.debug("APP_SALT : ****");
        if (!TextUtils.isEmpty(this.config.getServerUrl())) {
            Logger.debug("APP_SERVER_URL : " + this.config.getServerUrl());
        }
    }

    protected final void startInstallTracking(FoxTrackOption trackOption) {
        if (trackOption == null) {
            Logger.error("FoxTrackOption must be not null.");
            return;
        }

        // The checks run in order: activated, not already sent, then idle. Only a call that passes
        // all three claims the RUNNING state.
        if (!isActivated()) return;
        if (isInstallTracked()) return;

        if (state != State.IDLE) return;
        state = State.RUNNING;

        // The option is stored only when a run starts, since the background task reads this field.
        this.trackOption = trackOption;

        BackgroundTask.executeParallel(new Runnable() {
            @Override
            public void run() {
                ReferrerClient client = ReferrerClient.CLIENT;
                ReferrerClient.Connection connection = client.new Connection(context);
                // Probes whether the install referrer library is present and can connect. A
                // reflection failure marks it unavailable, and the result is recorded in
                // client.supported.
                if (connection.available) {
                    // the install referrer library is reached by reflection
                    try {
                        Class<?> listenerClass = Class.forName("com.android.installreferrer.api.InstallReferrerStateListener");
                        Object listener = connection.createListener(listenerClass);
                        if (listener != null) {
                            connection.clientClass.getMethod("startConnection", listenerClass).invoke(connection.client, listener);
                        }
                    } catch (Exception e) {
                        connection.available = false;
                    }
                }
                client.supported = connection.available;

                installReferrer = new InstallReferrer();
                // Copies into finals for the posted Runnable. The copy also keeps the fetch bound
                // to this referrer even if onInstallComplete later sets the field to null.
                final InstallReferrer referrer = installReferrer;
                final Context referrerContext = context;
                try {
                    // The referrer fetch is posted to the main thread. The rest of this run
                    // continues on the background thread without waiting for it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            referrer.fetch(referrerContext);
                        }
                    });
                } catch (Throwable e) {
                    // ignored
                }

                InstallInfo installInfo = InstallInfoProvider.load();
                // With no install info nothing is sent, and the state stays RUNNING.
                if (installInfo != null) {
                    if (FoxSdk.this.trackOption.callback != null) {
                        new DeviceInfoSender(context, installInfo, FoxSdk.this.trackOption.getCallback()).execute();
                    }

                    final InstallTracker tracker = new InstallTracker(context, FoxSdk.this.trackOption, installInfo, FoxSdk.this);
                    // The tracker sends only when InstallWaiter calls onDone. It is handed the
                    // install info's timeout.
                    InstallWaiter.INSTANCE.waitForInstall(tracker.context, tracker.installInfo.timeout, new InstallWaiter.InstallCallback() {
                        @Override
                        public void onDone() {
                            tracker.send();
                        }
                    });
                }
            }
        });
    }

    @Override
    public final void onInstallComplete() {
        state = State.COMPLETED;

        installReferrer = null;

        // Passing through markCallbackComplete persists the fired flag and clears the listener.
        // This way a later sendCallbackIfNeeded cannot fire it a second time.
        if (trackOption.completeListener != null) {
            trackOption.completeListener.onComplete();
            markCallbackComplete();
        }
    }

    protected final void sendCallbackIfNeeded() {
        // Returns early when the network check fails, there is no option, or no listener is set.
        if (!NetworkUtils.canTrack(context) || trackOption == null || trackOption.completeListener == null) {
            return;
        }
        boolean completed = context != null
                && context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE)
                .getBoolean("fox_callbacked_complete", false);
        // The stored flag blocks a repeat even in a new process, where the listener is set again
        // on a fresh option.
        if (completed) return;

        installReferrer = null;

        trackOption.completeListener.onComplete();
        markCallbackComplete();
    }

    private void markCallbackComplete() {
        if (context != null) {
            context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).edit()
                    .putBoolean("fox_callbacked_complete", true).apply();
        }

        trackOption.setCompleteListener(null);
    }

    protected final void sendSession() {
        if (!isActivated()) return;

        // Captured so the background run uses the tracker that existed when the call was made. A
        // scheduling failure is ignored.
        final SessionTracker sessionTracker = this.sessionTracker;
        try {
            BackgroundTask.executeParallel(new Runnable() {
                @Override
                public void run() {
                    sessionTracker.send();
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    protected final void sendDeviceInfo() {
        if (NetworkUtils.canTrack(context)) {
            DeviceInfoSender.prepare(context);
            DeviceInfoSender.send(context);
        }
    }

    protected final boolean isInstallTracked() {
        if (!isActivated()) {
            return false;
        }

        boolean sent = false;
        // Counts as sent if either the stored fox_sent_cv flag or NetworkUtils says so. With no
        // context the answer is false.
        if (context != null) {
            sent = context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE)
                    .getBoolean("fox_sent_cv", false) || NetworkUtils.isInstallSent(context);
        }
        if (!sent) {
            Logger.debug("Install Tracking has not been completed yet.");
        }
        return sent;
    }

    final boolean isActivated() {
        if (config == null) {
            Logger.error("FoxConfig isn't get activation yet.");
            return false;
        }
        return true;
    }

    protected final void ensureTrackOption() {
        // Reuses the option from an earlier call if there is one. Otherwise it tracks with a fresh
        // default option.
        FoxTrackOption trackOption = this.trackOption == null ? new FoxTrackOption() : this.trackOption;
        startInstallTracking(trackOption);
    }


    /**
     * Int constants instead of an enum keep the volatile state field a plain int.
     */
    private static final class State {
        public static final int IDLE = 1, RUNNING = 2, COMPLETED = 3;
    }
}
