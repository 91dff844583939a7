/*
 * Sends the app's launch event to the server until one request has succeeded, and tells the caller
 * where the app should go next. sendLaunchEvent first needs a tracking cookie from the session and
 * then reads a SharedPreferences flag. On a first launch it caches the advertising ID
 * asynchronously, then posts the install request, and a successful request clears the flag. The
 * callback gets either the server's tracking URL with launchBrowser true, or a locally built
 * intent URI for later launches and when the server wants no browser. isFirstLaunch and
 * markFirstLaunchDone must use the same preferences file and key.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.requests.FireInstallRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AdIdHelper;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

public class AdEventReporter {

    private RalnevanContext context;
    private RalnevanSession session;

    /**
     * Receives the result of sendLaunchEvent: onSuccess carries the browser flag and the link to
     * open, and onError carries a failure from the cookie check or from the request.
     */
    public interface OnSendLaunchEventComplete {

        void onSuccess(boolean launchBrowser, String deepLink);

        void onError(RalnevanError error);
    }

    public AdEventReporter(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    private void sendLaunchEventRequest(final LaunchEvent event, final String trackingCookie,
            final String adId, final OnSendLaunchEventComplete callback) {
        FireInstallRequester.FireInstallParams params =
                new FireInstallRequester.FireInstallParams(context, session, trackingCookie, adId);
        FireInstallRequester requester = new FireInstallRequester(context, session);
        requester.requestInstall(params, new FireInstallRequester.FireInstallCallback() {
            @Override
            public void onSuccess(FireInstallRequester.FireInstallResponse response) {
                AppLogger.debug("AdEventReporter", "sendLaunchEvent - response from server:" + response);
                // commit writes synchronously and returns false on failure. That failure is only
                // logged, so the caller still gets success while the flag stays set, and the next
                // launch sends the request again.
                if (!markFirstLaunchDone()) {
                    AppLogger.error("AdEventReporter", "sendLaunchEvent - couldn't write result to SharedPreferences");
                }
                boolean launchBrowser = response.isLaunchBrowser();
                // Example: launchBrowser true gives the response's tracking URL, and false gives
                // the same local intent URI that later launches get.
                String deepLink = launchBrowser ? response.getTrackingUrl() : getLocalResult();
                if (callback != null) {
                    callback.onSuccess(launchBrowser, deepLink);
                }
            }

            @Override
            public void onOAuthError(OAuthError error) {
                RalnevanError ralnevanError = RalnevanError.fromApiError(error);
                AppLogger.error("AdEventReporter", "sendLaunchEvent - request failure " + ralnevanError.getCode() + " - " + ralnevanError.getDescription());
                if (callback != null) {
                    callback.onError(ralnevanError);
                }
            }

            @Override
            public void onError(Throwable exception) {
                RalnevanError error = RalnevanError.fromThrowable(exception);
                AppLogger.error("AdEventReporter", "sendLaunchEvent - request exception " + error.getCode() + " - " + error.getDescription());
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * A missing key reads as true, so a fresh install counts as a first launch.
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = context.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.api.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
        return prefs.getBoolean("isFirstLaunch", true);
    }

    private boolean markFirstLaunchDone() {
        SharedPreferences prefs = context.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.api.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isFirstLaunch", false);
        return edit.commit();
    }

    private String getLocalResult() {
        return ShellUtils.buildIntentUri(context, session).toString();
    }

    /**
     * Checks run in this order: cookie, then flag, then network. The two early exits call callback
     * without the null check used on the request path, so callers reaching them must pass one.
     */
    public void sendLaunchEvent(final LaunchEvent event, final OnSendLaunchEventComplete callback) {
        final String trackingCookie = session.getTrackingCookie();
        if (trackingCookie == null) {
            callback.onError(new RalnevanError(ErrorMap.ILLEGAL_STATE.getCode(), "Tracking cookie is not ready"));
            return;
        }
        if (!isFirstLaunch()) {
            callback.onSuccess(false, getLocalResult());
            return;
        }
        // The ad ID is read only after cacheAsync reports that it has finished, and the request
        // carries whatever value is cached by then.
        AdIdHelper.cacheAsync(context.getAppContext(), new AdIdHelper.AdIdCallback() {
            @Override
            public void onFinished() {
                String adId = AdIdHelper.getCachedAdId();
                sendLaunchEventRequest(event, trackingCookie, adId, callback);
            }
        });
    }
}
