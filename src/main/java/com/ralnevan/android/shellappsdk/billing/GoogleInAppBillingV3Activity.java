/*
 * Runs a purchase flow from the PendingIntent in the "BUY_INTENT" extra, both when created and for
 * each new intent, and hands the result to the GoogleInAppBillingV3Controller singleton through
 * handleActivityResult. A failure to send the intent is reported instead through
 * notifyPurchaseFinished with code -1004. The resultHandled flag ties the steps together: each
 * launch clears it, an accepted result sets it, and onDestroy uses it to send a synthetic canceled
 * result when the activity goes away unanswered.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.EventLogger;

/**
 * <p>
 * An activity for calling Billing V3 APIs. Launches the purchase flow
 * with the buy intent obtained from the Intent this activity was started with.
 * After the purchase, the activity finishes and calls back to GoogleInAppBillingV3Controller 
 * via GoogleInAppBillingV3Controller.handleActivityResult().
 */
public class GoogleInAppBillingV3Activity extends Activity {

    
    /**
     * True once the controller has accepted a result for the current launch, so onDestroy does not
     * report a second, synthetic one.
     */
    private boolean resultHandled;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.debug("GoogleInAppBillingV3Activity",
                "onCreate()");
        super.onCreate(savedInstanceState);
        launchBuyIntent(getIntent());
    }
    
    private void launchBuyIntent(Intent intent) {
        
        // Cleared for each launch so a result handled for an earlier intent cannot hide the cancel
        // report for this one.
        resultHandled = false;
        try {
            PendingIntent pendingIntent = 
                    intent.getParcelableExtra("BUY_INTENT");
            // Fixed at 0, the same request code onDestroy uses for its synthetic result, so the
            // controller sees one code on both paths.
            int requestCode = 0;
            AppLogger.debug("GoogleInAppBillingV3Activity",
                    "Launching buy intent. Request code: " + requestCode);
            EventLogger.log(intent.getStringExtra("mbgaOrderId"), "03:invokeIAB");
            // An empty fill-in intent with every flag argument at 0 sends the pending intent
            // unchanged.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), 
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            AppLogger.warn("GoogleInAppBillingV3Activity", 
                    "SendIntentException while launching purchase flow", e);
            // Without a controller the failure is only logged.
            if (GoogleInAppBillingV3Controller.isInstanceCreated()) {
                GoogleInAppBillingV3Controller
                        .getInstance()
                        .notifyPurchaseFinished(-1004, 
                                "Failed to send intent.", null);
            } else {
                AppLogger.warn("GoogleInAppBillingV3Activity",
                        "GoogleInAppBillingV3Controller is not created yet.");
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.debug("GoogleInAppBillingV3Activity",
                "onNewIntent()");
        launchBuyIntent(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("GoogleInAppBillingV3Activity", "IABv3 onActivityResult()");
        // With no controller the result is dropped and the activity is not finished here.
        if (GoogleInAppBillingV3Controller.isInstanceCreated()) {
            if (GoogleInAppBillingV3Controller.getInstance()
                        .handleActivityResult(requestCode, resultCode, data)) {
                AppLogger.debug("GoogleInAppBillingV3Activity", 
                    "onActivityResult handled by GoogleInAppBillingV3Controller." );
                // Set before finish() so the later onDestroy skips the synthetic cancel.
                resultHandled = true;
                finish();
            } else {
                AppLogger.warn("GoogleInAppBillingV3Activity",
                        "could not handle onActivityResult by GoogleInAppBillingV3Controller.");
                // A result the controller does not accept goes to the base class, and the activity
                // stays open.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        AppLogger.debug("GoogleInAppBillingV3Activity",
                "onDestroy()");
        super.onDestroy();
        if (!resultHandled && GoogleInAppBillingV3Controller.isInstanceCreated()) {
            // Report back to GoogleInAppBillingV3Controller
            // with request code 0, result code 0 and response code 1 (user canceled)
            // to make GoogleInAppBillingV3Controller handle the case of
            // being finished with no result. (e.g. User hits back button)
            Intent dummy = new Intent();
            dummy.putExtra("RESPONSE_CODE", Integer.valueOf(1));
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(
                    0, Activity.RESULT_CANCELED, dummy);
            AppLogger.debug("GoogleInAppBillingV3Activity",
                    "Sent dummy onActivityResult to GoogleInAppBillingV3Controller on finish.");
            resultHandled = true;
        }
    }
}
