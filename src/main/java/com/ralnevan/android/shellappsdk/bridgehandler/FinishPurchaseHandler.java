/*
 * Forwards the raw bridge parameters to the shared PurchaseController's chooseProduct; the handler
 * itself never reports a result through the callback.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class FinishPurchaseHandler extends BridgeAction {

    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);

        PurchaseController.getInstance().chooseProduct(params);
    }
}
