/*
 * Process-wide holder that creates and owns the shared SDK services: callback receiver, dialog
 * controller, persistent cookie store, credentials, device information and billing controller. The
 * first getInstance call builds all of them from the given activity. Later calls ignore their
 * argument and return the same object. Because the constructor also binds the billing service,
 * that first call starts the billing connection.
 */
package com.ralnevan.android.shellappsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import jp.obtarel.nbpfshellappsdk.http.util.PersistentCookieStore;

public class RalnevanContext {
    private static RalnevanContext instance = null;

    /**
     * The activity matters only on the first call, when the constructor reads its application
     * context and passes the activity to DeviceCharacteristics; after that the argument is
     * ignored.
     */
    public static RalnevanContext getInstance(Activity activity) {
        if (instance == null) {
            instance = new RalnevanContext(activity);
        }

        return instance;
    }

    public static String getSdkVersion() {
        return UserAgentConfig.getInstance().getVersion();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void openInBrowser(Activity activity, Uri uri) {
        Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
        // Passes this app's package name through the browser's application-id extra; the name
        // comes from the DeviceCharacteristics built at construction.
        browserIntent.putExtra("com.android.browser.application_id", appIdentity.getPackageName());
        activity.startActivity(browserIntent);
    }

    public ClientCredentials getCredentials() {
        return credentials;
    }

    public ConfirmDialogController getChooserWidget() {
        return chooserWidget;
    }

    public PersistentCookieStore getHttpUtil() {
        return cookieStore;
    }

    public DeviceCharacteristics getAppIdentity() {
        return appIdentity;
    }

    /**
     * Whole seconds since the Unix epoch, truncated: 1,700,000,123,999 ms gives 1,700,000,123.
     */
    public Long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public GoogleInAppBillingV3Controller getBillingController() {
        return billingController;
    }

    public CallbackIntentReceiver getCallbackIntentReceiver() {
        return callbackIntentReceiver;
    }

    public void setClientCredentials(String clientId, String clientSecret) {
        // Writes into the one shared ClientCredentials object, so every caller that got it from
        // getCredentials sees the new values.
        credentials.setClientId(clientId);
        credentials.setClientSecret(clientSecret);
    }

    public boolean isNeedExplicitCheckRalnevanNotification() {
        return needExplicitCheck;
    }

    public void setNeedExplicitCheckRalnevanNotification(boolean needExplicitCheckRalnevanNotification) {
        this.needExplicitCheck = needExplicitCheckRalnevanNotification;
    }

    private RalnevanContext(Activity activity) {
        appContext = activity.getApplicationContext();
        callbackIntentReceiver = new CallbackIntentReceiver();
        chooserWidget = new ConfirmDialogController();
        cookieStore = new PersistentCookieStore(appContext);
        credentials = new ClientCredentials();
        appIdentity = new DeviceCharacteristics(activity);
        // The billing controller is initialized with this before construction ends; every field
        // except needExplicitCheck is already assigned.
        billingController = GoogleInAppBillingV3Controller.createInstance();
        billingController.initialize(this);
        // Binding uses the application context, so the service connection is not tied to the
        // launching activity.
        billingController.bindBillingService(appContext);
        this.needExplicitCheck = false;
    }

    private Context appContext;
    private CallbackIntentReceiver callbackIntentReceiver;
    private ConfirmDialogController chooserWidget;
    private PersistentCookieStore cookieStore;
    private ClientCredentials credentials;
    private DeviceCharacteristics appIdentity;
    private GoogleInAppBillingV3Controller billingController;
    private boolean needExplicitCheck;

}
