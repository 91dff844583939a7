/*
 * Static helpers that the bridge handlers share for session side effects. They register for push
 * notifications and upload the token, switch the server-side notification setting, log a session
 * out, and start a purchase orphan check. Logout marks the session invisible first and asks the
 * server to disable notifications. It clears local session data only after that request answers,
 * whether it succeeds or fails, and then calls the caller's Callback. The other helpers only log
 * their outcome and report nothing back to their callers.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.billing.BillingErrors;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.remotenotification.GcmRegistrar;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionState;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

public class LoginUtils {
    /**
     * Uses the cached GCM registration id when there is one. Otherwise it registers with the
     * sender id that ProvideConfigsHandler stored in the session, then uploads the new id. A
     * registration failure is only logged, so no token is sent.
     */
    public static void registerRemoteNotifications(final RalnevanContext context,
            final RalnevanSession session) {
        final GcmRegistrar registrar = new GcmRegistrar(context);
        String token = registrar.getRegistrationId();

        final RemoteNotification remoteNotification = new RemoteNotification(context, session);
        // An empty id means nothing is cached yet, so the else branch registers first.
        if (!token.isEmpty()) {
            remoteNotification.updateRemoteNotificationToken(token, new TokenListener());
        } else {
            registrar.register(session.getGcmSenderId(), new GcmRegistrar.RegistrationCallback() {
                @Override
                public void onSuccess() {
                    // The id is read again here because the value read before registration was
                    // empty.
                    String token = registrar.getRegistrationId();
                    remoteNotification.updateRemoteNotificationToken(token, new TokenListener());
                }

                @Override
                public void onFailure(Throwable e) {
                    AppLogger.warn("LoginUtils", "Error on GCM registration", e);
                }
            });
        }
    }

    /**
     * Sends the enabled flag and only logs the result, so callers continue without waiting for it.
     */
    public static void updateRemoteNotificationConfig(RalnevanContext context, RalnevanSession session, final boolean enabled) {
        new RemoteNotification(context, session)
                .setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

                    @Override
                    public void onError(RalnevanError e) {
                        AppLogger.error("LoginUtils", e.toString());

                    }

                    @Override
                    public void onSuccess() {
                        AppLogger.verbose("LoginUtils", "Updated remote notification config: " + enabled);
                    }
                });
    }


    /**
     * Passed to logoutSession and called once, after clearSession has run.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * With clearData true this also forgets the active flag, device id, user id and connect-origin
     * cookies. With false it only drops visibility and the session id.
     */
    public static void logoutSession(final RalnevanContext context, final RalnevanSession session, final boolean clearData, final Callback callback) {
        SessionState sessionState = session.getSessionState();
        if (!sessionState.isVisible()) {
            // Not connected, so clear up data directly
            clearSession(context, session, clearData);
            callback.onComplete();
            return;
        }

        // These writes happen before the network call, so the stored state already reads as logged
        // out while the request runs. clearSession repeats them afterwards.
        if (clearData) {
            sessionState.setActive(false);
            session.clearDeviceId();
            session.setUserId(null);
        }
        sessionState.setVisible(false);
        session.detach();

        // Both outcomes run the same clearing and callback, so a failed server call never blocks
        // logout.
        new RemoteNotification(context, session)
                .setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

                    @Override
                    public void onError(RalnevanError e) {
                        AppLogger.error("LoginUtils", e.toString());
                        clearSession(context, session, clearData);
                        callback.onComplete();
                    }

                    @Override
                    public void onSuccess() {
                        AppLogger.verbose("LoginUtils", "Updated remote notification config: false");
                        clearSession(context, session, clearData);
                        callback.onComplete();
                    }
                });
    }

    /**
     * Gives the web view to the shared PurchaseController and starts it with an orphan check.
     * Every outcome, including onFinished, is only logged or ignored.
     */
    public static void checkOrphanedReceipts(RalnevanWebView webView) {
        final PurchaseController controller = PurchaseController.getInstance();
        controller.setWebView(webView);
        controller.startWithOrphanCheck(new PurchaseController.PurchaseListener() {
            @Override
            public void onSuccess() {
                AppLogger.info("LoginUtils", "doCheckOrphanedReceipt: success");
            }

            @Override
            public void onError(int code) {
                AppLogger.error("LoginUtils", "doCheckOrphanedReceipt: error: " + BillingErrors.describe(code));
            }

            @Override
            public void onException(Throwable e) {
                AppLogger.error("LoginUtils", "doCheckOrphanedReceipt: exception: " + e.toString());
            }

            @Override
            public void onCancel2() {
                AppLogger.info("LoginUtils", "doCheckOrphanedReceipt: already processed");
            }

            @Override
            public void onFinished() {
                // do nothing
            }
        });
    }

    /**
     * The session id is always set to null here, whatever clearData is, so no later request reuses
     * the old access token.
     */
    private static void clearSession(RalnevanContext context, RalnevanSession session, boolean clearData) {
        SessionState sessionState = session.getSessionState();
        if (clearData) {
            sessionState.setActive(false);
            session.clearDeviceId();
            session.setUserId(null);
        }
        sessionState.setVisible(false);
        session.setSessionId(null);
        session.detach();
        // Cookie removal depends on clearData, so a logout with false keeps the connect-origin
        // login cookies in both the web view and the HTTP client.
        if (clearData) {
            // clear cookies
            String url = session.getDataStore().getConnectOrigin();
            CookieUtils.clearCookies(url);
            CookieUtils.expireCookies(url, context.getHttpUtil());
        }

    }

    /**
     * Shared listener for token uploads from registerRemoteNotifications. Both outcomes are only
     * logged.
     */
    public static class TokenListener implements RemoteNotification.TokenUpdateCallback {
        @Override
        public void onSuccess() {
            AppLogger.verbose("LoginUtils", "Updated remote notification token.");
        }

        @Override
        public void onError(RalnevanError e) {
            AppLogger.error("LoginUtils", e.toString());
        }
    }
}
