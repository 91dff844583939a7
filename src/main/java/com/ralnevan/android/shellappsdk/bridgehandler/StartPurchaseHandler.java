/*
 * Starts a purchase on the shared PurchaseController and turns each listener outcome into one JSON
 * result for the bridge callback.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.billing.BillingErrors;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;

public class StartPurchaseHandler extends BridgeAction {
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);

        // The controller is one shared instance, so the web view and options are set on it before
        // start is called.
        PurchaseController pc = PurchaseController.getInstance();
        pc.setWebView((RalnevanWebView) webview);
        pc.setOptions(params);
        pc.start(new PurchaseController.PurchaseListener() {

            @Override
            public void onSuccess() {
                getCallback().onResult(new JSONObject());
            }

            @Override
            public void onError(int code) {
                // BillingErrors.describe turns the numeric code into text, which is placed after
                // "purchase error: " in an internal_error object.
                getCallback().onResult(ShellUtils.buildErrorJson("internal_error", "purchase error: " + BillingErrors.describe(code)));
            }

            @Override
            public void onException(Throwable exception) {
                getCallback().onResult(ShellUtils.buildErrorJson("internal_error", "exception: " + exception.toString()));
            }

            @Override
            public void onCancel2() {
                // onSuccess and onCancel2 both return an empty object, while onFinished returns a
                // user_canceled error.
                getCallback().onResult(new JSONObject());
            }

            @Override
            public void onFinished() {
                getCallback().onResult(ShellUtils.buildErrorJson("user_canceled", "canceled"));
            }
        });
    }
}
