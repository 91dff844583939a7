/*
 * Runs a check at app launch or resume that may show a user upgrade prompt and then a client
 * update prompt, and reports when the whole chain ends. checkAndNotify fetches client updates from
 * the server into clientUpdates. checkUserUpgradeAppeal then hands on to checkClientUpdateAppeal,
 * which may compare the Play Store version before prompting. Each prompt is throttled by an
 * interval against appeal times saved in SharedPreferences. One shared instance holds the run's
 * state: webView is non-null while a run is active, and finishWithSuccess or finishWithError
 * clears it and calls the stored callback.
 */
package com.ralnevan.android.shellappsdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.bridgehandler.AppHelper;
import com.ralnevan.android.shellappsdk.bridgehandler.ShowPopupHandler;
import com.ralnevan.android.shellappsdk.requests.ClientUpdatesRequester;
import com.ralnevan.android.shellappsdk.requests.GooglePlayScraper;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanNotification {

    /**
     * The shared instance, created by getInstance. checkAndNotify may replace it, so a reference
     * kept elsewhere can stop being the current one.
     */
    private static RalnevanNotification instance;

    /**
     * Non-null while a run is in progress. It blocks new runs, supplies the Activity for dialogs
     * and the session for requests, and both finish methods set it to null.
     */
    private RalnevanWebView webView;
    /**
     * Listener of the current run; it stays set after the run finishes and is replaced by the next
     * run.
     */
    private OnComplete callback;
    private RalnevanContext context;
    private SharedPreferences preferences;

    /**
     * Server response of the current run. Every later step reads it, so those steps run only after
     * the request's onSuccess has stored it.
     */
    private ClientUpdatesRequester.ClientUpdates clientUpdates;

    public interface OnComplete {
        void onSuccess();

        void onError(RalnevanError error);
    }

    /**
     * Convenience entry point: it checks for nulls, uses the shared instance and only logs the
     * outcome, so callers get no result back.
     */
    public static void notifyIfNeeded(RalnevanContext context, RalnevanWebView webView, Event event) {
        if (context == null) {
            AppLogger.error("RalnevanNotification", "RalnevanContext is null");
            return;
        }
        if (webView == null) {
            AppLogger.error("RalnevanNotification", "RalnevanWebView is null");
            return;
        }
        RalnevanNotification notification = getInstance(context);
        notification.checkAndNotify(webView, event, new OnComplete() {
            @Override
            public void onSuccess() {
                AppLogger.debug("RalnevanNotification", "checkAndNotify success");
            }

            @Override
            public void onError(RalnevanError error) {
                AppLogger.error("RalnevanNotification", "checkAndNotify error: " + error);
            }
        });
    }

    public enum Event {
        LAUNCH("launch"),
        RESUME("resume");

        private String mValue = null;

        Event(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Both appeal times live in this one preferences file, opened from the application context.
     */
    private RalnevanNotification(RalnevanContext context) {
        this.context = context;
        preferences = context.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.ralnevanNotification", Context.MODE_PRIVATE);
    }

    /**
     * The first call fixes the context. Later calls return the same instance whatever context they
     * pass, until a run for a recreated Activity replaces it (see checkAndNotify).
     */
    public static RalnevanNotification getInstance(RalnevanContext context) {
        if (instance == null) {
            instance = new RalnevanNotification(context);
        }
        return instance;
    }

    public void checkAndNotify(RalnevanWebView webView, Event event, OnComplete callback) {
        // A webView from a different Android Context, such as a recreated Activity, means the
        // earlier run never finished. It keeps this instance, and the new run starts on a fresh
        // one, so the earlier run's late callbacks cannot use or end the new run's state.
        if (this.webView != null && webView.getContext() != this.webView.getContext()) {
            AppLogger.warn("RalnevanNotification", "Releasing orphaned RalnevanWebView reference");
            instance = new RalnevanNotification(context);
            instance.checkAndNotify(webView, event, callback);
            return;
        }
        // Same Context: a run is already active on this instance, so the new call fails with
        // ILLEGAL_STATE and the running one carries on.
        if (this.webView != null) {
            AppLogger.error("RalnevanNotification", "checkAndNotify() is already running");
            if (callback != null) {
                callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "checkAndNotify() is already running"));
            }
            return;
        }
        // Checked before webView is stored, so a rejected call leaves no run active.
        if (!webView.getRalnevanSession().isInitialized()) {
            AppLogger.error("RalnevanNotification", "RalnevanSession is not initialized yet");
            if (callback != null) {
                callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "RalnevanSession is not initialized yet"));
            }
            return;
        }

        // Storing webView before the request makes any call that arrives in the meantime fail the
        // already-running check above.
        this.webView = webView;
        this.callback = callback;

        ClientUpdatesRequester.UpdatesParams params = new ClientUpdatesRequester.UpdatesParams(context, event);
        ClientUpdatesRequester requester = new ClientUpdatesRequester(context, this.webView.getRalnevanSession());
        requester.requestUpdates(params, new ClientUpdatesRequester.UpdatesCallback() {
            @Override
            public void onSuccess(ClientUpdatesRequester.ClientUpdates response) {
                AppLogger.debug("RalnevanNotification", "ClientUpdatesRequester success: " + response);
                clientUpdates = response;
                checkUserUpgradeAppeal();
            }

            @Override
            public void onErrorResponse(OAuthError error) {
                AppLogger.error("RalnevanNotification", "ClientUpdatesRequester errorResponse: " + error.getError() + ":" + error.getErrorDescription());
                // A request failure ends the run at once, and no prompt is shown.
                finishWithError(RalnevanError.fromApiError(error));
            }

            @Override
            public void onError(Throwable exception) {
                AppLogger.error("RalnevanNotification", "ClientUpdatesRequester exception: " + exception);
                finishWithError(RalnevanError.fromThrowable(exception));
            }
        });
    }

    /**
     * Skips the prompt while the last time plus the interval is still after now. Example: last
     * 1000, interval 3600 and now 4000 give 4600 > 4000, so the flow moves straight to the client
     * update check; at now 4600 the prompt shows. With no saved time (0), the prompt shows unless
     * the interval exceeds the current epoch seconds.
     */
    private void checkUserUpgradeAppeal() {
        if (!clientUpdates.isUpgradeAppealRequired()) {
            checkClientUpdateAppeal();
            return;
        }
        long lastAppealTimeSec = getUserUpgradeAppealTime();
        long nowTimeSec = context.getCurrentTimeSeconds();
        if ((lastAppealTimeSec + clientUpdates.getUpgradeAppealInterval()) > nowTimeSec) {
            AppLogger.debug("RalnevanNotification", "Skipped user upgrade appeal due to interval: "
                    + "lastTimeSec=" + new Date(lastAppealTimeSec * 1000)
                    + ", interval=" + clientUpdates.getUpgradeAppealInterval()
                    + ", now=" + new Date(nowTimeSec * 1000));
            checkClientUpdateAppeal();
            return;
        }
        showUserUpgradePrompt();
    }

    /**
     * Both buttons save the time, which restarts the interval. Cancelling saves nothing, so the
     * next run may show the prompt again. Each choice goes on to the client update check.
     */
    private void showUserUpgradePrompt() {
        showYesNoDialog(clientUpdates.getUpgradeAppealMessage(), new ConfirmDialogController.ConfirmChoiceListener() {
            @Override
            public void onPrimary() {
                // The time is stored before the popup opens, so the interval runs even if the
                // popup never returns a result.
                saveUserUpgradeAppealTime(context.getCurrentTimeSeconds());
                requestUserUpgrade(new Runnable() {
                    @Override
                    public void run() {
                        checkClientUpdateAppeal();
                    }
                });
            }

            @Override
            public void onSecondary() {
                saveUserUpgradeAppealTime(context.getCurrentTimeSeconds());
                checkClientUpdateAppeal();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkClientUpdateAppeal();
            }
        });
    }

    /**
     * Builds the popup request for ShowPopupHandler from the session's client ID, the SDK name and
     * version, and the package name. nextStep runs on any result, so the chain continues whether
     * or not the user upgraded.
     */
    private void requestUserUpgrade(final Runnable nextStep) {
        JSONObject params = new JSONObject();
        try {
            params.put("client_id", webView.getRalnevanSession().getClientId());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getAppIdentity().getPackageName());
            params.put("service", "user_upgrade");
            params.put("required_grade", 2);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        (new ShowPopupHandler()).handle(webView, params, new AppHelper() {
            @Override
            public void onResult(JSONObject result) {
                nextStep.run();
            }
        });
    }

    /**
     * A required update whose URL is about:blank gets an OK-only notice with no interval or store
     * check. Either choice ends the run with success, and only OK saves the time.
     */
    private void checkClientUpdateAppeal() {
        if (!clientUpdates.isUpdateAvailable()) {
            finishWithSuccess();
            return;
        }
        if (clientUpdates.isUpdateRequired() && "about:blank".equals(clientUpdates.getUpdateUrl())) {
            showOkDialog(clientUpdates.getUpdateMessage(), new ConfirmDialogController.ConfirmCallback() {
                @Override
                public void onConfirmed() {
                    saveClientUpdateAppealTime(context.getCurrentTimeSeconds());
                    finishWithSuccess();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithSuccess();
                }
            });
            return;
        }
        // Same throttle as the user upgrade check, but on its own key, which is shared by all
        // users.
        long lastAppealTimeSec = getClientUpdateAppealTime();
        long nowTimeSec = context.getCurrentTimeSeconds();
        if ((lastAppealTimeSec + clientUpdates.getUpdateAppealInterval()) > nowTimeSec) {
            AppLogger.debug("RalnevanNotification", "Skipped client update appeal due to interval: "
                    + "lastTimeSec=" + new Date(lastAppealTimeSec * 1000)
                    + ", interval=" + clientUpdates.getUpdateAppealInterval()
                    + ", now=" + new Date(nowTimeSec * 1000));
            finishWithSuccess();
            return;
        }

        // The store page for this app's package is scraped for its listed version. A scraping
        // failure ends the run with an error and shows nothing.
        String playStoreUrl = "https://play.google.com/store/apps/details?id=" + context.getAppIdentity().getPackageName() + "&hl=ja";
        GooglePlayScraper scraper = new GooglePlayScraper(context);
        scraper.fetchSoftwareVersion(playStoreUrl, new GooglePlayScraper.ScraperCallback() {
            @Override
            public void onSuccess(GooglePlayScraper.ScrapedVersion result) {
                String storeVersion = result.getSoftwareVersion();
                AppLogger.info("RalnevanNotification", "GooglePlayScraper success: storeVersion=" + storeVersion);
                checkStoreVersion(storeVersion);
            }

            @Override
            public void onError(Throwable exception) {
                AppLogger.error("RalnevanNotification", "GooglePlayScraper exception: " + exception);
                finishWithError(RalnevanError.fromThrowable(exception));
            }
        });
    }

    /**
     * Example: store version 1.2.0 against expected 1.3.0 ends the run quietly with success. Equal
     * versions, a null store version or an empty one all show the prompt.
     */
    private void checkStoreVersion(String storeVersion) {
        AppLogger.info("RalnevanNotification", "Comparing software version: storeVersion=" + storeVersion + ", expectedVersion=" + clientUpdates.getLatestBuildVersion());
        // A known store version that differs from the expected one means the latest build is not published yet
        boolean notOnStore = storeVersion != null && !storeVersion.isEmpty() && !storeVersion.equals(clientUpdates.getLatestBuildVersion());
        if (notOnStore) {
            AppLogger.warn("RalnevanNotification", "Latest build version not on the Store");
            finishWithSuccess();
        } else {
            showClientUpdatePrompt();
        }
    }

    private void showClientUpdatePrompt() {
        // For a required update the dialog is posted again after each OK or cancel, so this branch
        // has no success exit. A store that cannot be opened has already ended the run (webView
        // null), so nothing follows it.
        if (clientUpdates.isUpdateRequired()) {
            // Both OK and cancel open the store; only OK saves the time.
            showOkDialog(clientUpdates.getUpdateMessage(), new ConfirmDialogController.ConfirmCallback() {
                @Override
                public void onConfirmed() {
                    saveClientUpdateAppealTime(context.getCurrentTimeSeconds());
                    openStore();
                    if (webView != null) {
                        showClientUpdatePrompt();
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    openStore();
                    if (webView != null) {
                        showClientUpdatePrompt();
                    }
                }
            });
        } else {
            // Optional update: Yes saves the time and opens the store, No saves the time, and
            // cancel saves nothing. Each ends the run with success.
            showYesNoDialog(clientUpdates.getUpdateMessage(), new ConfirmDialogController.ConfirmChoiceListener() {
                @Override
                public void onPrimary() {
                    saveClientUpdateAppealTime(context.getCurrentTimeSeconds());
                    openStore();
                    // openStore ends the run with an error when the Activity is finishing, which
                    // leaves webView null. This check keeps a second callback from firing.
                    if (webView != null) {
                        finishWithSuccess();
                    }
                }

                @Override
                public void onSecondary() {
                    saveClientUpdateAppealTime(context.getCurrentTimeSeconds());
                    finishWithSuccess();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithSuccess();
                }
            });
        }
    }

    /**
     * The webView's Context must be an Activity, or the cast throws. On a finishing Activity the
     * run ends with an error and the listeners are never called, so the chain stops here.
     */
    private void showYesNoDialog(String message, ConfirmDialogController.ConfirmChoiceListener listener, DialogInterface.OnCancelListener onCancelListener) {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            AppLogger.error("RalnevanNotification", "Activity is finishing");
            finishWithError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }
        context.getChooserWidget().postChoiceDialog(activity, "お知らせ", message, "はい", "いいえ", listener, onCancelListener);
    }

    /**
     * Same finishing check as showYesNoDialog, but with a single OK button.
     */
    private void showOkDialog(String message, ConfirmDialogController.ConfirmCallback callback, DialogInterface.OnCancelListener onCancelListener) {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            AppLogger.error("RalnevanNotification", "Activity is finishing");
            finishWithError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }
        context.getChooserWidget().postConfirmDialog(activity, "お知らせ", message, "OK", callback, onCancelListener);
    }

    /**
     * Opens the update URL from the server response in a browser for the Activity. Callers can
     * detect its failure only through webView becoming null.
     */
    private void openStore() {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            AppLogger.error("RalnevanNotification", "Activity is finishing");
            finishWithError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }
        context.openInBrowser(activity, Uri.parse(clientUpdates.getUpdateUrl()));
    }

    /**
     * apply() writes asynchronously. The time is in seconds, taken from RalnevanContext.
     */
    private void saveClientUpdateAppealTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_client_update_appeal_time", time);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, which the throttle treats as never shown.
     */
    private long getClientUpdateAppealTime() {
        return preferences.getLong("last_client_update_appeal_time", 0);
    }

    /**
     * Times are kept per user ID, and a null ID uses the key suffix 0. It reads the session
     * through webView, so it must only be called while a run is active.
     */
    private void saveUserUpgradeAppealTime(long time) {
        String userId = webView.getRalnevanSession().getUserId();
        if (userId == null) {
            userId = "0";
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_user_upgrade_appeal_time." + userId, time);
        editor.apply();
    }

    private long getUserUpgradeAppealTime() {
        String userId = webView.getRalnevanSession().getUserId();
        if (userId == null) {
            userId = "0";
        }
        return preferences.getLong("last_user_upgrade_appeal_time." + userId, 0);
    }

    /**
     * webView is cleared before the callback, so the callback may start a new run on this
     * instance.
     */
    private void finishWithSuccess() {
        webView = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void finishWithError(RalnevanError error) {
        webView = null;
        if (callback != null) {
            callback.onError(error);
        }
    }
}
