/*
 * Runs an in-app purchase through the platform billing service (API version 3) and then has a
 * server verify the receipt before the item is consumed. createInstance makes the shared
 * controller. initialize supplies the app context and helpers, and bindBillingService connects to
 * the service, whose callback records whether billing is supported. startPurchase obtains a buy
 * intent and starts a separate activity; its result returns through handleActivityResult, which
 * parses the receipt and runs ReceiptSendTask to post a signed JWT and consume the item according
 * to the server's status. checkOrphanedReceipts resends unconsumed receipts, and querySkuDetails
 * loads product data. A single sequence flag admits one operation at a time, and
 * notifyPurchaseFinished maps the final code onto the listener, clears the per-call fields and
 * force-ends whatever sequence is running.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.EventLogger;
import com.ralnevan.android.shellappsdk.util.Result;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-call fields (activity provider, session, listener, orderId) are shared by all flows and
 * overwritten by each start call, so the class relies on the sequence flag to keep two flows from
 * interleaving.
 */
public class GoogleInAppBillingV3Controller {
    /**
     * Replaced on every createInstance call; getInstance returns null until the first one.
     */
    private static GoogleInAppBillingV3Controller instance = null;

    private static String TAG  = "GoogleInAppBillingV3Controller";

    /**
     * Asked for the activity each time a dialog or activity must be shown, so a flow follows
     * whichever activity is current instead of holding one.
     */
    public interface ActivityProvider {
        Activity getActivity();
    }

    /**
     * Which of these four methods fires is chosen only by the switch in notifyPurchaseFinished;
     * each flow ends in exactly one call unless the listener is null.
     */
    public interface PurchaseListener {

        public void onPurchaseOk(int responseCode, String message);

        public void onPurchaseFailed(int responseCode, String message);

        /**
         * attemptedToHack receives isFlagged from notifyPurchaseFinished, which is true exactly
         * when a non-null Purchase reached it.
         */
        public void onPurchaseOkFlagged(int responseCode, String message,
                boolean attemptedToHack);

        public void onPurchaseFailedFlagged(int responseCode, String message,
                boolean attemptedToHack);
    }

    /**
     * Null until onServiceConnected runs and again after a disconnect; canPurchase refuses every
     * operation while it is null. Its remote calls are made from AsyncTask worker threads as well
     * as the main thread.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConnection = null;
    private RalnevanContext ralnevanContext = null;
    private DeviceCharacteristics mDeviceInfo = null;
    private Context mContext = null;
    /**
     * Written only by onServiceConnected; if the support check throws, it keeps whatever value it
     * had before.
     */
    private boolean mIsBillingSupported = false;
    private ConfirmDialogController mDialogHelper = null;
    private RalnevanSession mSession = null;
    private PurchaseListener mPurchaseListener;
    private ActivityProvider mActivityProvider;

    /**
     * Carries either a billing response code from the service or an internal negative code used
     * across this class: -1001 remote failure, -1002 corrupted or missing data, -1006 unknown
     * activity result, -1008 network or bad response, -1009 server failure, -1010 signature
     * rejected, -1011 another sequence running, -1012 billing unavailable, -1014 missing activity
     * or receipt fields.
     */
    public class IabException extends Exception {

        private static final long serialVersionUID = 5124269356870952682L;
        public int response;
        public String message;

        /**
         * Non-static inner class, so instances can only be made from inside a controller instance.
         */
        public IabException(int response, String message) {
            this.response = response;
            this.message = message;
        }

    }

    /**
     * Name of the running sequence, used only for log text and the mismatch check in endSequence;
     * endSequence resets it to the four-character text null.
     */
    private String currentSequence = "";
    /**
     * True between a beginSequence call and the next endSequence; canPurchase and beginSequence
     * both refuse to start while it is set.
     */
    private boolean sequenceRunning = false;
    /**
     * Key under which every EventLogger entry of the current flow is filed, and the value placed
     * in the buy intent as mbgaOrderId; checkOrphanedReceipts sets it to an empty string.
     */
    private String orderId = null;
    private boolean enabled = true;

    private GoogleInAppBillingV3Controller() {
    }

    /**
     * The returned connection's callbacks run on the main thread. The support check uses the
     * package name of the context that bound the service, while the other service calls use
     * mDeviceInfo's package name.
     */
    private ServiceConnection createServiceConnection(final Context bindingContext) {
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLogger.debug(TAG, "Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder service) {
                AppLogger.debug(TAG, "Billing service connected.");
                // Replaced on every connect, so a reconnect after onServiceDisconnected restores
                // purchasing without a new bind call.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = bindingContext.getPackageName();
                try {
                    // Asks about type inapp at API version 3; only a response of 0 counts as
                    // supported, and any other code turns purchasing off.
                    int response = mService.isBillingSupported(3, packageName,
                            "inapp");
                    if (response == 0) {
                        mIsBillingSupported = true;
                        AppLogger.info(TAG,
                                "Google in-app billing(v3) is supported.");
                    } else {
                        mIsBillingSupported = false;
                        AppLogger
                                .warn(TAG,
                                        "Google in-app billing(v3) is not supported in this terminal.");
                    }
                } catch (RemoteException e) {
                    // The flag is left unchanged here, so after a failed check on the first
                    // connection canPurchase keeps refusing.
                    AppLogger.error(TAG, "Cannot start checkBillingSupported.");
                }
            }
        };
    }

    /**
     * Builds the developer payload handed to getBuyIntent; for example orderId A1 and unitPrice
     * 120 give a JSON object with key A1 and unitPrice 120. A JSONException is only logged, so the
     * result may lack fields.
     */
    private String buildUnitPriceJson(String orderId, String currencyType,
            String unitPrice) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("key", orderId);
            jsonObj.put("unitPrice", unitPrice);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "json serialize error:", e);
        }
        return jsonObj.toString();
    }

    /**
     * Blocking remote call, invoked only from the worker thread set up by querySkuDetails; every
     * failure surfaces as an IabException. The input list is copied because the Bundle needs an
     * ArrayList.
     */
    private List<SkuDetails> fetchSkuDetails(List<String> skuList)
            throws IabException {

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
                skuList));
        Bundle skuDetails;
        try {
            skuDetails = mService.getSkuDetails(3, mDeviceInfo.getPackageName(),
                    ITEM_TYPE_INAPP, querySkus);
        } catch (RemoteException e) {
            AppLogger.warn(TAG, "Remote error on getPurchases().", e);
            // A remote failure is reported as -1001 regardless of which call failed.
            throw new IabException(-1001,
                    "Remote exception while consuming.");
        }

        int response = getResponseCode(skuDetails);
        AppLogger.debug(TAG, "sku details response: " + String.valueOf(response));
        // A non-zero billing response is passed on unchanged as the exception code.
        if (response != 0) {
            AppLogger.warn(TAG, "getSkuDetails() failed: " + BillingErrors.describe(response));
            throw new IabException(response, "getSkuDetails() failed.");
        }

        // A zero response without DETAILS_LIST is treated as corrupted data, code -1002.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            AppLogger.error(TAG, "Bundle returned from getSkuDetails() doesn't contain required fields.");
            throw new IabException(-1002,
                    "Corrupted response received on getSkuDetails().");
        }

        List<SkuDetails> ret = new ArrayList<SkuDetails>();
        List<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        // One malformed entry aborts the whole call with -1002, discarding the entries already
        // parsed.
        for (String item : skuDetailsList) {
            try {
                SkuDetails sku = new SkuDetails(item);
                ret.add(sku);
            }
            catch (JSONException je) {
                AppLogger.error(TAG, "Sku details is not right json:" + item);
                throw new IabException(-1002, "Corrupted response received on getSkuDetails().");
            }
        }

        return ret;
    }

    /**
     * The orderId parameter here is the payload JSON built by buildUnitPriceJson, not the caller's
     * order id; the caller's id reaches the intent through the field this.orderId instead.
     */
    private Intent createBuyIntent(String productId, String orderId) throws IabException {
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mService.getBuyIntent(3,
                    mDeviceInfo.getPackageName(), productId,
                    ITEM_TYPE_INAPP, orderId);
        } catch (RemoteException e) {
            AppLogger.warn(TAG, "RemoteException while launching purchase flow", e);
            throw new IabException(-1001,
                    "Remote exception while starting purchase flow");
        }
        // A missing RESPONSE_CODE counts as 0 here, so such a bundle is treated as success.
        int response = getResponseCode(buyIntentBundle);
        if (response != 0) {
            AppLogger.error(TAG, "Unable to buy item, Error response: " + BillingErrors.describe(response));
            throw new IabException(response,  "Unable to buy item");
        }

        // The service's PendingIntent is forwarded as the BUY_INTENT extra of an intent for
        // GoogleInAppBillingV3Activity, together with the order id under mbgaOrderId.
        Intent intent = new Intent(mContext, GoogleInAppBillingV3Activity.class);
        intent.putExtra("BUY_INTENT",
                (Parcelable) buyIntentBundle.getParcelable("BUY_INTENT"));
        intent.putExtra("mbgaOrderId",
                this.orderId);

        AppLogger.debug(TAG, "Launching buy activity for " + productId + ".");
        return intent;
    }

    /**
     * Terminal step of every flow. The mapping runs -4, -3 and -2 to onPurchaseFailed; -1 and 0 to
     * onPurchaseOk; 1 to onPurchaseFailedFlagged; every other code, including internal errors such
     * as -1008, to onPurchaseOkFlagged. For example -3 (already processed and consumed) reaches
     * onPurchaseFailed.
     */
    public void notifyPurchaseFinished(int responseCode, String message,
            Purchase purchase) {
        // Copied into a local before the field is cleared further down.
        PurchaseListener callback = mPurchaseListener;
        AppLogger.debug(TAG, "onPurchaseFinished: " + responseCode + ", "
                + message + ", " + purchase);
        EventLogger.log(orderId, "09:IABFinished",
                responseCode + ", " + message + ", " + purchase);

        // Returning here skips the cleanup below, so the per-call fields and the sequence flag
        // keep their current values.
        if (callback == null) {
            AppLogger.warn(TAG, "onPurchaseFinished callback listener is null.");
            return;
        }

        // Set when a receipt was passed; for example cancelling the orphan resend dialog sends
        // code 1 with the purchase, giving onPurchaseFailedFlagged with true.
        boolean isFlagged = (purchase != null);
        switch (responseCode) {
        case -4:
        case -3:
        case -2:
            callback.onPurchaseFailed(responseCode, message);
            break;
        case -1:
        case 0:
            callback.onPurchaseOk(responseCode, message);
            break;
        case 1:
            callback.onPurchaseFailedFlagged(responseCode, message,
                    isFlagged);
            break;
        default:
            callback.onPurchaseOkFlagged(responseCode, message, isFlagged);
            break;
        }

        // After this, getCurrentActivity returns null until the next start call sets a provider.
        mActivityProvider = null;
        mSession = null;
        mPurchaseListener = null;

        // Releases whichever sequence is running, so canPurchase will admit the next operation no
        // matter which flow ended.
        forceExitSequence();
    }

    /**
     * Handles the result of the billing activity; requestCode is not examined and true is returned
     * on every path. Only the first branch continues the flow; every other branch ends it through
     * notifyPurchaseFinished.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        EventLogger.log(orderId, "04:invokeIABGotReceipt");

        // Must come before launchCoinPurchase: beginSequence throws -1011 while the IAB Purchase
        // sequence is still marked as running.
        endPurchaseSequence();
        if (data == null) {
            AppLogger.error(TAG, "Null data in IAB activity result.");
            EventLogger.log(orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
            // Without a result intent there is no receipt to send, so the flow ends with -1002.
            notifyPurchaseFinished(-1002, "Null data in IAB result", null);
            return true;
        }

        // A missing RESPONSE_CODE extra is read as 0.
        int billingResponseCode = getResponseCode(data);
        // The four branches are: result OK with billing 0 sends the receipt; result OK with
        // another billing code passes that code on; cancel passes the billing code on; any other
        // result code ends with -1006.
        if (resultCode == Activity.RESULT_OK && billingResponseCode == 0) {
            String signature = null;
            String purchaseData = null;

            // parse returns null when either extra is absent or a required JSON field is missing,
            // which the check below turns into -1014.
            Purchase purchase = Purchase.parse(
                    data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (purchase != null) {
                signature = purchase.signature;
                purchaseData = purchase.signedData;
            }

            if (purchaseData == null || signature == null) {
                AppLogger.error(TAG, "BUG: either signedData or signature is null.");
                AppLogger.debug(TAG, "Extras: " + data.getExtras().toString());
                EventLogger.log(orderId, "04-2:invokeIABGotReceiptFailed", "IAB returned null purchaseData or dataSignature");
                notifyPurchaseFinished(-1014,
                        "IAB returned null purchaseData or dataSignature", null);
                return true;
            }

            AppLogger.debug(TAG, "Successful receiving resultCode from purchase activity.");
            AppLogger.debug(TAG, "Signed data: " + purchaseData);
            AppLogger.debug(TAG, "Signature: " + signature);
            AppLogger.debug(TAG, "Extras: " + data.getExtras());
            EventLogger.log(orderId, "04-3:invokeIABGotReceiptSuccess");

            // Verification continues on ReceiptSendTask; the listener is told the outcome later,
            // from onSendResult.
            launchCoinPurchase(purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            String message = "Result code was OK but in-app billing response was not OK: "
                            + BillingErrors.describe(billingResponseCode);
            AppLogger.warn(TAG, message);
            EventLogger.log(orderId, "04-4:invokeIABFailed", message);
            // The billing code goes to the listener unchanged; a code such as 7 falls to the
            // default branch and reaches onPurchaseOkFlagged with false.
            notifyPurchaseFinished(billingResponseCode, "Problem purchashing item.", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            String message = "Purchase canceled - Response: "
                            + BillingErrors.describe(billingResponseCode);
            AppLogger.debug(TAG, message);
            EventLogger.log(orderId, "04-5:invokeIABCanceled", message);
            // If the intent carries billing code 1, this reaches onPurchaseFailedFlagged with
            // attemptedToHack false.
            notifyPurchaseFinished(billingResponseCode, "Purchase canceled.", null);
        } else {
            String message = "Purchase failed. Result code: "
                    + Integer.toString(resultCode) + ". Response: "
                    + BillingErrors.describe(billingResponseCode);
            AppLogger.error(TAG, message);
            EventLogger.log(orderId, "04-6:invokeIABFailed", message);
            notifyPurchaseFinished(-1006, "Unknown purchase response.", null);
        }
        return true;
    }

    /**
     * The orderId parameter is the payload JSON. The IAB Purchase sequence is taken before the buy
     * intent is built and stays held until handleActivityResult runs or notifyPurchaseFinished
     * forces it off.
     */
    private void launchPurchaseFlow(String productId, String orderId) {
        AppLogger.debug(TAG, "launching IAB purchase flow: " + productId + " : " + orderId);
        try {
            beginPurchaseSequence();
            Intent intent = createBuyIntent(productId, orderId);
            EventLogger.log(this.orderId, "02:launchingIABActivity");
            Activity activity = getCurrentActivity();
            // Without a usable activity the flow ends with -1014; notifyPurchaseFinished also
            // releases the sequence taken above.
            if (activity == null || activity.isFinishing()) {
                IabException e = new IabException(-1014, "Failed to get current Activity");
                AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
                notifyPurchaseFinished(e.response, e.message, null);
            } else {
                // Started with startActivity, not startActivityForResult, so the result only
                // returns when other code calls handleActivityResult.
                activity.startActivity(intent);
            }
        }
        catch (IabException e) {
            AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            notifyPurchaseFinished(e.response, e.message, null);
        }
    }

    /**
     * Reached after a fresh receipt, after the retry dialog's confirm and from the orphan resend.
     * If another sequence is running it ends with -1011 and, because the purchase is passed along,
     * a flagged callback.
     */
    private void launchCoinPurchase(Purchase purchase) {

        AppLogger.debug(TAG, "launching Virtual currency purchase flow: " + purchase.signedData + " : " + purchase.signature);

        EventLogger.log(orderId, "05:invokeIABSendReceipt");

        try {
            beginCoinPurchaseSequence();

            ReceiptSendTask sender = new ReceiptSendTask();
            // A new task is created each time because an AsyncTask instance can only be executed
            // once; a retry therefore needs its own task.
            sender.execute(purchase);
        } catch (IabException e) {
            AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            notifyPurchaseFinished(e.response, e.message, purchase);
        }
    }

    /**
     * onPreExecute, progress and result callbacks run on the UI thread and doInBackground on a
     * worker; purchase, progressDialog and activity belong to this one run.
     */
    public class ReceiptSendTask extends
            AsyncTask<GoogleInAppBillingV3Controller.Purchase, Integer, SendResult> {

        private Purchase purchase;
        private ProgressDialog progressDialog;
        private Activity activity;

        @Override
        protected void onPreExecute() {
            AppLogger.debug(TAG, "sending purchase data...");
            EventLogger.log(orderId, "06:sendIABReceipt");

            showProgressDialog();
        }

        /**
         * Each network, HTTP or parse failure returns -1008, which onSendResult turns into a retry
         * dialog; server status codes map to other codes. Progress steps are 0, 10, 50, 60, 70 and
         * 90.
         */
        protected SendResult doInBackground(Purchase... args) {

            purchase = args[0];

            publishProgress(0);

            String body = buildReceiptBody(purchase);

            AppLogger.debug(TAG, "Http request body is " + body);
            publishProgress(10);

            HttpResponse response = null;
            try {
                EventLogger.log(orderId, "06-1:sendIABReceipt", purchase.signedData);
                response = doSendRequest(body);
                EventLogger.log(orderId, "06-2:sendIABReceiptDone");
                publishProgress(50);
            } catch (ClientProtocolException e1) {
                AppLogger.warn(TAG, "doSendRequest error", e1);
                EventLogger.log(orderId, "06-3:sendIABReceiptFailed");
                return SendResult.create(-1008, "Network error on doSendRequest()");
            } catch (IOException e1) {
                AppLogger.warn(TAG, "doSendRequest error", e1);
                EventLogger.log(orderId, "06-4:sendIABReceiptFailed");
                return SendResult.create(-1008, "Network error on doSendRequest()");
            }

            // No request was sent (e.g. the API endpoint URL is missing).
            if (response == null) {
                EventLogger.log(orderId, "06-5:sendIABReceiptFailed");
                return SendResult.create(-1008, "Bad response on sendPurchaseRequest()");
            }

            // Any status other than 200 counts as a network failure, with all response headers
            // written to the log.
            if (response.getStatusLine().getStatusCode() != 200) {
                StringBuffer sbBuf = new StringBuffer();
                for (Header header : response.getAllHeaders()) {
                    sbBuf.append(header.getName() + ":" + header.getValue() + "\n");
                }
                AppLogger.error(TAG, "sendPurchseRequest network error:\n"
                        + response.getStatusLine() + "\n" + sbBuf);
                EventLogger.log(orderId, "06-5:sendIABReceiptFailed", response.getStatusLine().getReasonPhrase());
                return SendResult.create(-1008, "Bad response on sendPurchaseRequest()");
            }

            AppLogger.debug(TAG, "sendPurchseRequest networking is ok.");

            HttpEntity responseEntity = response.getEntity();
            String responseString;
            try {
                // Read as UTF-8; a failure here also ends in the retryable -1008.
                responseString = EntityUtils.toString(responseEntity,
                        "UTF-8");
            } catch (Exception e) {
                AppLogger.warn(TAG, "internal error", e);
                EventLogger.log(orderId, "06-6:sendIABReceiptFailed");
                return SendResult.create(-1008, "Unexpected response was found.");
            }
            AppLogger.debug(TAG, "Http response is " + responseString);
            publishProgress(60);

            // parse json and check validation
            JSONObject json;
            try {
                json = new JSONObject(responseString);
            } catch (JSONException e1) {
                AppLogger.error(TAG, "Http response is not right json:" + responseString);
                EventLogger.log(orderId, "06-7:sendIABReceiptFailed");
                return SendResult.create(-1008, "Response json error");
            }

            // A reply without status defaults to 500, which falls to the default branch below.
            int mbgaStatus = json.optInt("status", 500);
            String message;
            int responseCode;
            // Status 0 gives -1 when consumption succeeds, else 0; 200 gives -3 or -2 the same
            // way; 100 gives -1009; 103 consumes and gives -1010; 104 consumes and gives
            // toErrorCode(104); any other status gives toErrorCode without consuming. For example
            // status 200 with a failed consume returns -2, which reaches onPurchaseFailed.
            switch (mbgaStatus) {
            case 0:
                AppLogger.info(TAG, "This purchase data was processed successfully.");
                EventLogger.log(orderId, "06-8:sendIABReceiptSuccess");
                onReceiptSent();
                // Consume the purchase
                publishProgress(70);
                // Consuming only after the server accepted the receipt keeps it listed by
                // getPurchases until verification succeeded; a failed consume leaves it for
                // checkOrphanedReceipts to resend.
                if (consumeWithRetry(purchase)) {
                    EventLogger.log(orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(mbgaStatus));
                    responseCode = -1;
                    message = "Complete success.";
                } else {
                    EventLogger.log(orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(mbgaStatus));
                    responseCode = 0;
                    message = "Success.";
                }
                publishProgress(90);
                return SendResult.create(responseCode, message);
            case 100:
                AppLogger.error(TAG, "This purchase request was failed("+ mbgaStatus + "):" + purchase.signedData);
                EventLogger.log(orderId, "06-11:sendIABReceiptFailed", String.valueOf(mbgaStatus));
                return SendResult.create(-1009, "Internal server error");
            case 200:
                AppLogger.info(TAG, "This purchase data was already processed.");
                EventLogger.log(orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(mbgaStatus));
                publishProgress(70);
                if (consumeWithRetry(purchase)) {
                    EventLogger.log(orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(mbgaStatus));
                    responseCode = -3;
                    message = "Complete success(Already processed).";
                } else {
                    EventLogger.log(orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(mbgaStatus));
                    responseCode = -2;
                    message = "Success(Already processed).";
                }
                publishProgress(90);
                return SendResult.create(responseCode, message);
            case 103:
                AppLogger.error(TAG, "This purchase signature was invalid("+ mbgaStatus + "):" + purchase.signedData);
                EventLogger.log(orderId, "06-12:sendIABReceiptFailed", String.valueOf(mbgaStatus));
                AppLogger.error(TAG, "Illegal data was removed.");
                // Removes the rejected receipt from the owned items; whether consuming worked does
                // not change the -1010 result.
                consumeWithRetry(purchase);
                return SendResult.create(-1010, "Signature error");
            case 104:
                AppLogger.error(TAG, "Unknown purchase api response(" + mbgaStatus + "):" + json.toString());
                EventLogger.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(mbgaStatus));
                AppLogger.error(TAG, "Illegal data was removed.");
                consumeWithRetry(purchase);
                return SendResult.create(BillingErrors.toErrorCode(mbgaStatus), "Invalid JWT sign");
            default:
                AppLogger.error(TAG, "Unknown purchase api response(" + mbgaStatus + "):" + json.toString());
                EventLogger.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(mbgaStatus));
                // Unknown statuses leave the receipt unconsumed, so it remains listed by
                // getPurchases.
                return SendResult.create(BillingErrors.toErrorCode(mbgaStatus), "Server error");
            }
        }

        /**
         * Builds a new client for each call with 10-second connect and read timeouts, registering
         * plain and TLS schemes on ports 80 and 443. Returns null when the session has no purchase
         * URL.
         */
        private HttpResponse doSendRequest(String body) throws IOException {

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            final HttpParams httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);

            ClientConnectionManager tscm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(tscm, httpParams);

            // The URL comes from the session held in mSession, read here on the worker thread.
            String uriVal = mSession.getDataStore().getPurchaseUrl();
            if (TextUtils.isEmpty(uriVal)) {
                AppLogger.error(TAG, "Failed to get IAP API endpoint URL");
                return null;
            }
            AppLogger.debug(TAG, "IAB API URL is " + uriVal);

            Uri uri = Uri.parse(uriVal);

            // Only the path goes into the request line; scheme, host and port travel in HttpHost,
            // where a URL without a port gives -1 and the scheme's default port is used.
            HttpPost request = new HttpPost(uri.getPath());
            // The body is the JWT text produced by buildReceiptBody.
            request.setHeader("Content-Type", "application/jwt");
            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

            configureRequest(targetHost, httpClient, request);

            StringEntity entity = new StringEntity(body, "UTF-8");
            request.setEntity(entity);

            AppLogger.debug(TAG, "HTTP Post is " + request);
            return httpClient.execute(targetHost, request);

        }

        private void configureRequest(HttpHost targetHost, DefaultHttpClient httpClient, HttpPost request) {
        }

        /**
         * Calls consumePurchase up to maxTryCount times, returning true on the first success and
         * false once all tries fail; errors are only logged.
         */
        private boolean consumeWithRetry(Purchase purchase) {
            final int maxTryCount = 1;
            for (int i = 0; i < maxTryCount; i++) {
                try {
                    consumePurchase(purchase);
                    return true;
                } catch (IabException exception) {
                    AppLogger.warn(TAG, i + ": " + exception.message, exception);
                }
            }
            return false;
        }

        /**
         * Blocking remote call made from the worker thread; a non-zero result is thrown with that
         * code, and a remote failure becomes -1001.
         */
        private void consumePurchase(Purchase itemInfo) throws IabException {
            String itemDescription = itemInfo.productId + "(" + itemInfo.purchaseToken + ")";
            try {
                AppLogger.debug(TAG, "Consuming " + itemDescription);
                EventLogger.log(orderId, "07:invokeIABConsuming", itemInfo.purchaseToken);
                String purchaseToken = itemInfo.purchaseToken;
                int result = mService.consumePurchase(3,
                        mDeviceInfo.getPackageName(), purchaseToken);
                if (result != 0) {
                    AppLogger.error(TAG, "Error consuming " + itemDescription + ". " + BillingErrors.describe(result));
                    EventLogger.log(orderId, "07-2:invokeIABConsumingFailed");
                    throw new IabException(result, "Error consuming " + itemDescription);
                }
                AppLogger.debug(TAG, "Successfully consumed " + itemDescription);
                EventLogger.log(orderId, "07-1:invokeIABConsumingSuccess");
            } catch (RemoteException e) {
                AppLogger.warn(TAG, "Remote error on consuming " + itemDescription, e);
                EventLogger.log(orderId, "07-3:invokeIABConsumingFailed", e.getMessage());
                throw new IabException(-1001, "Remote exception while consuming.");
            }
        }

        /**
         * Packs the user, app, raw signed data and signature into JSON and signs it with
         * ShellUtils.buildSignedJwt using the context and session. A JSONException is only logged,
         * so the token may lack fields.
         */
        private String buildReceiptBody(Purchase purchase) {
            // build signed jwt
            String appId = mSession.getClientId();
            String userId = mSession.getUserId();
            JSONObject purchaseRequestJson = new JSONObject();
            try {
                purchaseRequestJson.put("method", "google_checkout_v3");
                purchaseRequestJson.put("app_id", appId);
                purchaseRequestJson.put("user_id", userId);
                purchaseRequestJson.put("signed_data", purchase.signedData);
                purchaseRequestJson.put("signature", purchase.signature);

                // API version
                UserAgentConfig userAgent = UserAgentConfig.getInstance();
                purchaseRequestJson.put("sdk_version", userAgent.getVersion());
                purchaseRequestJson.put("sdk_type",
                        "ralnevan-shellapp-sdk-android");
                purchaseRequestJson.put("type", "4");

            } catch (JSONException e) {
                AppLogger.warn(TAG, "json serialize error:", e);
            }

            return ShellUtils.buildSignedJwt(ralnevanContext, mSession,
                    purchaseRequestJson);
        }

        /**
         * When the current activity differs from the one holding the dialog, a new dialog is shown
         * on it; showProgressDialog dismisses the old one first.
         */
        protected void onSendProgress(Integer... value) {
            AppLogger.verbose(TAG, "PurchaseTask progress:" + value[0]);
            if (getCurrentActivity() != activity) {
                // Current activity hopefully was changed.
                showProgressDialog();
            }
        }

        /**
         * The Coin Purchase sequence ends before either branch, so a retry can begin a new one in
         * launchCoinPurchase.
         */
        protected void onSendResult(SendResult result) {
            dismissProgressDialog();
            endCoinPurchaseSequence();

            // Retry for network error.
            if (result.responseCode == -1008) {
                showRetryDialog(purchase, result);
            }
            else {
                notifyPurchaseFinished(result.responseCode, result.message, purchase);
            }
        }

        /**
         * The primary choice reruns launchCoinPurchase with the same receipt on a new task; the
         * secondary choice ends the flow with the stored result. Without a usable activity the
         * flow ends at once with that result.
         */
        private void showRetryDialog(final Purchase purchase, final SendResult result) {

            EventLogger.log(orderId, "08:invokeIABSendReceiptRetry");

            ConfirmDialogController.ConfirmChoiceListener listener = new ConfirmDialogController.ConfirmChoiceListener() {

                @Override
                public void onPrimary() {
                    // re-execute send task.
                    AppLogger.debug(TAG, "re-launching coin purchase flow.");
                    EventLogger.log(orderId, "08-1:invokeIABSendReceiptRetryGo");
                    // ReceiptSendTask.this.purchase is the same object as the purchase parameter,
                    // set in doInBackground.
                    launchCoinPurchase(ReceiptSendTask.this.purchase);
                }

                @Override
                public void onSecondary() {
                    EventLogger.log(orderId, "08-2:invokeIABSendReceiptRetryUserCanceled");
                    notifyPurchaseFinished(result.responseCode, result.message, purchase);
                }
            };

            // localize returns its argument unchanged, so these strings are shown exactly as
            // written.
            String title = localize("ネットワークエラー");
            String message = localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
            String primary = localize("再試行");
            String secondary = localize("キャンセル");
            Activity activity = getCurrentActivity();
            if (activity != null  && !activity.isFinishing()) {
                mDialogHelper.showChoiceDialog(activity, title, message, primary, secondary, listener);
            }
            else {
                AppLogger.warn(TAG, "could not show retry-confirmation-dialog.");
                notifyPurchaseFinished(result.responseCode, result.message, purchase);
            }
        }

        /**
         * Forwards each published value, on the UI thread, to onSendProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            onSendProgress(values);
        }

        /**
         * Runs on the UI thread once doInBackground returns.
         */
        @Override
        protected void onPostExecute(SendResult result) {
            onSendResult(result);
        }

        /**
         * Records the activity that holds the dialog so onSendProgress can detect a change. If no
         * usable activity exists nothing is shown and activity stays null, so each later progress
         * step tries again.
         */
        private void showProgressDialog() {
            dismissProgressDialog();
            Activity activity = getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                this.activity = activity;
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(localize("購入データを\n送信中です..."));
                // Not cancelable, so the dialog stays until the task itself dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Also clears activity, which makes the next progress update show a fresh dialog if an
         * activity is available.
         */
        private void dismissProgressDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                activity = null;
            }
        }
    }

    /**
     * Carries the outcome from doInBackground to onSendResult; responseCode uses the same codes
     * notifyPurchaseFinished maps.
     */
    public static class SendResult {
        public int responseCode;
        public String message;

        public static SendResult create(int responseCode, String message) {
            SendResult ret = new SendResult();
            ret.responseCode = responseCode;
            ret.message = message;
            return ret;
        }
    }

    /**
     * signedData and signature hold the raw strings from the billing service and are sent to the
     * server verbatim; the other fields are parsed from signedData.
     */
    public static class Purchase {
        public String signedData = null;
        public String signature = null;

        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String purchaseToken;

        /**
         * Returns null when either input is null or any field below is missing or mistyped. Any
         * other Throwable is logged and the partly filled object is still returned.
         */
        public static Purchase parse(String purchaseData, String dataSignature) {
            if (purchaseData == null || dataSignature == null) {
                AppLogger.warn(TAG, "Invalid receipt data found.");
                return null;
            }

            Purchase ret = new Purchase();
            ret.signedData = purchaseData;
            ret.signature = dataSignature;

            try {
                // getString, getLong and getInt throw JSONException on a missing key, so a receipt
                // without developerPayload, for example, gives null.
                JSONObject json = new JSONObject(ret.signedData);
                ret.orderId = json.getString("orderId");
                ret.packageName = json.getString("packageName");
                ret.productId = json.getString("productId");
                ret.purchaseTime = json.getLong("purchaseTime");
                ret.purchaseState = json.getInt("purchaseState");
                ret.developerPayload = json.getString("developerPayload");
                ret.purchaseToken = json.getString("purchaseToken");
            } catch (JSONException e) {
                AppLogger.warn(TAG, "Invalid receipt data found.", e);
                AppLogger.error(TAG, "SignedData :"
                        + (purchaseData==null?"null":purchaseData));
                AppLogger.error(TAG, "Signature  :"
                        + (dataSignature==null?"null":dataSignature));
                return null;
            } catch (Throwable t) {
                AppLogger.warn(TAG, "Unknown error.", t);
            }
            return ret;
        }
    }

    /**
     * get static instance. It may be null when not called
     * GoogleInAppBillingV3Controller.createInstance().
     */
    public static GoogleInAppBillingV3Controller getInstance() {
        // The new exception is only logged to capture a stack trace; null is still returned.
        if (instance == null) {
            AppLogger.info(TAG,
                    "GoogleInAppBillingV3Controller's instance is not created yet.",
                    new IllegalStateException());
        }
        return instance;
    }

    /**
     * Each call replaces the shared instance; the old instance's service binding and fields are
     * not carried over to the new one.
     */
    public static GoogleInAppBillingV3Controller createInstance() {
        instance = new GoogleInAppBillingV3Controller();
        return instance;
    }

    /**
     * Must run before startPurchase and the queries, which dereference mDeviceInfo, mContext and
     * mDialogHelper.
     */
    public void initialize(RalnevanContext ralnevanContext) {
        AppLogger
                .debug(TAG, "GoogleInAppBillingV3Controller.initialize()");
        this.ralnevanContext = ralnevanContext;
        mContext = ralnevanContext.getAppContext();
        mDeviceInfo = ralnevanContext.getAppIdentity();
        mDialogHelper = ralnevanContext.getChooserWidget();
    }

    /**
     * Binding completes asynchronously, so canPurchase stays false until onServiceConnected has
     * run. A second call without unbinding replaces mServiceConnection, after which the earlier
     * connection can no longer be unbound here.
     */
    public void bindBillingService(Context bindingContext) {
        AppLogger.info(TAG, "Registering Google IAB services.");
        AppLogger
                .debug(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
        if (mServiceConnection != null) {
            AppLogger.error(TAG, "Billing serviceConnection instance is still alive!");
        }
        mServiceConnection = createServiceConnection(bindingContext);

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, naming the billing service's app package.
        billingIntent.setPackage("com.android.vending");
        bindingContext.bindService(billingIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Must receive the context that did the binding; does nothing when no connection is recorded.
     */
    public void unbindBillingService(Context bindedContext) {
        if (mServiceConnection != null) {
            AppLogger.info(TAG, "Unregistering Google IAB services.");
            bindedContext.unbindService(mServiceConnection);

            // set null for future bindBillingService.
            mServiceConnection = null;
        }
    }

    /**
     * Sets the per-call fields like startPurchase but with an empty order id, then scans for
     * unconsumed receipts; when purchasing is unavailable it ends with -1012.
     */
    public void checkOrphanedReceipts(ActivityProvider activityProvider, RalnevanSession session, PurchaseListener listener) {

        mActivityProvider = activityProvider;
        mSession = session;
        mPurchaseListener = listener;
        orderId = "";


        EventLogger.log(orderId, "08:checkIABOrphanedReceipt");

        if (canPurchase()) {
            consumeUnconsumedItems();
        } else {
            notifyPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
        }
    }

    /**
     * Records the per-call fields, logs a device description, and starts the buy flow with the
     * payload JSON. When canPurchase refuses, the listener gets -1012 through
     * notifyPurchaseFinished.
     */
    public void startPurchase(ActivityProvider activityProvider, RalnevanSession session, String orderId,
            String productId, String currencyType, String price,
            PurchaseListener listener) {

        mActivityProvider = activityProvider;
        mSession = session;
        mPurchaseListener = listener;

        // Joins device, operator, CPU ABI, OS version, version code and SDK version with colons;
        // URL encoding turns each colon into %3A.
        String deviceid = DeviceCharacteristics.getDevice() + ":"
                + mDeviceInfo.getNetworkOperatorName() + ":"
                + DeviceCharacteristics.getCpuAbi() + ":"
                + DeviceCharacteristics.getOsVersion() + ":"
                + mDeviceInfo.getVersionCode() + ":"
                + UserAgentConfig.getInstance().getVersion();

        String deviceidEncoded = "";
        try {
            deviceidEncoded = URLEncoder.encode(deviceid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }

        // Set before logging and before launchPurchaseFlow, because createBuyIntent reads the
        // field for the mbgaOrderId extra.
        this.orderId = orderId;
        EventLogger.log(orderId, "01:ngCommandReceived", deviceidEncoded);

        if (canPurchase()) {
            launchPurchaseFlow(productId,
                    buildUnitPriceJson(orderId, currencyType, price));
        } else {
            notifyPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
        }
    }

    /**
     * Does not touch the per-call purchase fields; the listener gets -1012 synchronously when
     * purchasing is unavailable, otherwise it is called on the UI thread after the background
     * fetch.
     */
    public void querySkuDetails(List<String> skuList, final SkuListener listener) {
        if (!canPurchase()) {
            listener.onSkuDetailsFailed(-1012, "BillingService is not supported in this console.");
            return;
        }

        try {
            beginProductDetailsSequence();
            AsyncTask<List<String>, Void, Result<List<SkuDetails>, IabException>> sender = new AsyncTask<List<String>, Void, Result<List<SkuDetails>, IabException>>() {
                protected Result<List<SkuDetails>, IabException> doInBackground(List<String>... skuLists) {
                    try {
                        List<SkuDetails> skuDetailList = fetchSkuDetails(skuLists[0]);
                        return Result.success(skuDetailList);
                    } catch (IabException e) {
                        return Result.failure(e);
                    }
                }
                protected void onPostExecute(Result<List<SkuDetails>, IabException> result) {
                    if (result.isSuccess()) {
                        List<SkuDetails> skuDetailList = result.getValue();
                        listener.onSkuDetailsLoaded(skuDetailList);
                    }
                    else {
                        IabException e = result.getError();
                        AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
                        listener.onSkuDetailsFailed(e.response, e.message);
                    }
                    // Runs after the listener, so a listener that starts a purchase inside
                    // onSkuDetailsLoaded finds the sequence still running and gets -1012.
                    endProductDetailsSequence();
                }
            };
            // Passes the list as the single element of the varargs array read by doInBackground.
            sender.execute(skuList);
        } catch (IabException e) {
            AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            listener.onSkuDetailsFailed(e.response, e.message);
        }
    }

    /**
     * event listener about fetching SKU details.
     */
    public interface SkuListener {
        public void onSkuDetailsLoaded(List<SkuDetails> skuList);
        public void onSkuDetailsFailed(int responseCode, String message);
    }

    /**
     * SKU details.  Product ID, price, title, etc etc.
     */
    public class SkuDetails {
        private String productId;
        private String price;
        private String priceMicros;
        private String currencyCode;
        private String title;
        private String description;


        /**
         * Missing fields become empty strings; only text that is not a JSON object throws.
         * priceMicros keeps price_amount_micros as text.
         */
        public SkuDetails(String jsonString) throws JSONException {
            JSONObject json = new JSONObject(jsonString);
            productId = json.optString("productId", "");
            price = json.optString("price", "");
            priceMicros = json.optString("price_amount_micros", "");
            currencyCode = json.optString("price_currency_code", "");
            title = json.optString("title", "");
            description = json.optString("description", "");
        }


        /**
         * Gets product ID.
         *
         * Also known as SKU.
         *
         * @return The product ID.
         */
        public String getProductId() {
            return productId;
        }
    }

    /**
     * Item type passed to every service call except the support check, which uses the same text
     * directly.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Checks all three conditions and logs each failing one, returning false if any fails. It does
     * not take the sequence; beginSequence does that.
     */
    private boolean canPurchase() {

        if (mService == null) {
            AppLogger.warn(TAG, "not binded to billing service.");
        }
        
        if (!mIsBillingSupported) {
            AppLogger.warn(TAG, "cannot purchase in the device.");
        }
        
        if (sequenceRunning) {
            AppLogger.warn(TAG, "Can't start purchase sequence because "
                    + currentSequence + " is in progress.");
        }

        return (mService != null) &&
                mIsBillingSupported &&
                !sequenceRunning;
    }

    /**
     * Throws -1011 while any sequence runs; each begin must be matched by an end call or by the
     * forced exit in notifyPurchaseFinished, or every later operation is refused.
     */
    private void beginSequence(String sequenceName) throws IabException {

        if (sequenceRunning) {
            AppLogger.error(TAG, "Can't start " + sequenceName
                    + " sequence because " + currentSequence
                    + " is in progress.");
            throw new IabException(
                    -1011,
                    "Cannot enter into " + sequenceName + " sequence.");
        }

        currentSequence = sequenceName;
        sequenceRunning = true;
        AppLogger.debug(TAG, "Starting " + sequenceName + " sequence.");
    }

    private void beginProductDetailsSequence() throws IabException {
        beginSequence("Get Product Details");
    }

    private void endProductDetailsSequence() {
        endSequence("Get Product Details");
    }

    private void beginPurchaseSequence() throws IabException {
        beginSequence("IAB Purchase");
    }

    private void endPurchaseSequence() {
        endSequence("IAB Purchase");
    }

    private void beginCoinPurchaseSequence() throws IabException {
        beginSequence("Coin Purchase");
    }

    private void endCoinPurchaseSequence() {
        endSequence("Coin Purchase");
    }

    private void beginPurchasesSequence() throws IabException {
        beginSequence("Get Purchases");
    }

    private void endPurchasesSequence() {
        endSequence("Get Purchases");
    }

    /**
     * Force to end a sequence.
     */
    private void forceExitSequence() {
        // Warns only when a sequence was actually running; endSequence(null) skips the name
        // comparison.
        if (sequenceRunning) {
            AppLogger.warn(TAG, "Force exit from " + currentSequence
                    + " sequence.");
        }
        // Process as finish current sequence.
        endSequence(null);
    }

    /**
     * A name that differs from currentSequence is only logged; the flag is cleared in every case.
     */
    private void endSequence(String sequenceName) {
        if (sequenceName == null) {
            AppLogger.debug(TAG, "Exit from any sequence.");
        }
        else {
            AppLogger.debug(TAG, "Exit from " + sequenceName + ".");
            if (!sequenceName.equals(currentSequence)) {
                AppLogger.warn(TAG,
                        "In unexpected operation.  Expected:" + sequenceName + ", Now:" + currentSequence);
            }
        }

        currentSequence = "null";
        sequenceRunning = false;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private String localize(String key) {
        // Returns the key unchanged, so the key text is what the user sees.
        return key;
    }

    /**
     * Takes the Get Purchases sequence, queries owned items on a worker thread, and handles the
     * outcome on the UI thread. Only the first unconsumed receipt is resent; an empty list ends
     * with -4, which reaches onPurchaseFailed.
     */
    private void consumeUnconsumedItems() {

        AppLogger.debug(TAG, "launching Consume unconsumed item flow");

        try {
            beginPurchasesSequence();

            AsyncTask<Void, Void, Result<List<Purchase>, IabException>> sender = new AsyncTask<Void, Void, Result<List<Purchase>, IabException>>() {

                protected Result<List<Purchase>, IabException> doInBackground(Void... unused) {
                    try {
                        List<Purchase> oldPurchases = queryPurchases();
                        return Result.success(oldPurchases);
                    } catch (IabException exception) {
                        return Result.failure(exception);
                    }
                }

                protected void onPostExecute(Result<List<Purchase>, IabException> result) {

                    if (result.isSuccess()) {
                        List<Purchase> oldPurchases = result.getValue();
                        // Ok to end the sequence now because the phase
                        // below won't lock the sequence.
                        endPurchasesSequence();

                        if (oldPurchases != null && !oldPurchases.isEmpty()) {
                            if (oldPurchases.size() > 1) {
                                AppLogger.warn(TAG, "There are more than 1 unconsumed items...Processing the first one.");
                            }
                            // Now process the first one.
                            resendOrphanedReceipt(oldPurchases.get(0));
                        }
                        else {
                            // no items.
                            notifyPurchaseFinished(-4, "No unconsumed item found.", null);
                        }

                    } else {
                        IabException exception = result.getError();
                        AppLogger.warn(TAG, exception.message + "\nDesc: "
                                + BillingErrors.describe(exception.response), exception);
                        // notifyPurchaseFinished already force-exits the sequence, so the end call
                        // below finds it cleared and only logs a name mismatch.
                        notifyPurchaseFinished(exception.response,
                                exception.message, null);
                        endPurchasesSequence();
                    }

                }
            };

            sender.execute();
        } catch (IabException e) {
            AppLogger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            notifyPurchaseFinished(e.response, e.message, null);
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of
    // Integer
    private int getResponseCode(Bundle bundle) {
        // A missing code counts as 0; a Long is narrowed to int. Any other type throws a
        // RuntimeException, which the IabException handlers in this class do not catch.
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            AppLogger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            AppLogger.error(TAG, "Unexpected type for bundle response code.");
            AppLogger.error(TAG, responseCode.getClass().getName());
            throw new RuntimeException(
                    "Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of
    // Integer
    private int getResponseCode(Intent data) {
        // Same rules as the Bundle variant, applied to the intent's extras.
        Object responseCode = data.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            AppLogger.error(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            AppLogger.error(TAG, "Unexpected type for intent response code.");
            AppLogger.error(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    private Activity getCurrentActivity() {
        // Null when no provider is set, for example after notifyPurchaseFinished has cleared it.
        return mActivityProvider!=null?mActivityProvider.getActivity():null;
    }

    /**
     * On confirm the receipt is sent; on cancel the flow ends with code 1 and the purchase,
     * reaching onPurchaseFailedFlagged with true. Without a usable activity the receipt is sent
     * without asking.
     */
    private void resendOrphanedReceipt(final Purchase purchase) {
        String title = localize("注文データ再送");
        String message = localize("購入処理が完了していない注文データがあるため、注文データを再送します。");
        String buttonLabel = localize("送信");

        Activity activity = getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            mDialogHelper.postConfirmDialog(activity, title, message, buttonLabel,
                    new ConfirmDialogController.ConfirmCallback() {

                        @Override
                        public void onConfirmed() {
                            AppLogger.info(TAG, "Resend orphaned receipt.");
                            launchCoinPurchase(purchase);
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppLogger.info(TAG, "Cancel resend orphaned receipt.");
                            notifyPurchaseFinished(1, "No unconsumed item found.", purchase);
                        }

                    });
        }
        else {
            AppLogger.error(TAG, "show resending dialog failed.");
            launchCoinPurchase(purchase);
        }
    }

    /**
     * Pages through owned items until the continuation token is null or empty. The data and
     * signature lists are read by the same index, and each parse result, null included, is added
     * to the list.
     */
    private List<Purchase> queryPurchases() throws IabException {
        ArrayList<Purchase> ret = new ArrayList<Purchase>();
        String continuationToken = null;
        do {
            AppLogger.debug(TAG, "Calling getPurchases with continuation token: " + continuationToken);

            Bundle ownedItems;
            try {
                ownedItems = mService.getPurchases(3, mDeviceInfo.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            } catch (RemoteException e) {
                AppLogger.warn(TAG, "Remote error on getPurchases().", e);
                throw new IabException(-1001, "Remote exception while consuming.");
            }

            int response = getResponseCode(ownedItems);
            AppLogger.debug(TAG, "Owned items response: " + String.valueOf(response));
            if (response != 0) {
                AppLogger.warn(TAG, "getPurchases() failed: " + BillingErrors.describe(response));
                throw new IabException(response, "getPurchases() failed.");
            }
            
            // All three lists must be present in every page, otherwise the whole query fails with
            // -1002.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                AppLogger.error(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                throw new IabException(-1002, "Corrupted response received on getPurchases().");
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String rawPurchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                ret.add(Purchase.parse(rawPurchaseData, signature));
                AppLogger.debug(TAG, "Added unconsumed receipt: " + rawPurchaseData);
            }

            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            AppLogger.debug(TAG, "Continuation token: " + continuationToken);
        } while (!TextUtils.isEmpty(continuationToken));

        return ret;
    }

    /**
     * Called on the worker thread right after a status 0 reply, before consumption; its body is
     * empty.
     */
    private void onReceiptSent() {
    }

}
