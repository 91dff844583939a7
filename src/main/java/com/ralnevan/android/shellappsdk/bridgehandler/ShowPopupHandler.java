/*
 * Runs a widget service flow from a bridge call. The parameters are parsed into a
 * WidgetServiceRequest and shown on the web view's activity, and one outcome is sent back. Error
 * and success results pass their own data through unchanged, while an exception becomes an
 * internal_error object with the exception text.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class ShowPopupHandler extends BridgeAction {
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);

        final Activity activity = (Activity) getWebView().getContext();
        
            WidgetServiceProcessRequester req = new WidgetServiceProcessRequester(getContext(), getSession());
            // The callback is built before showWidgetService is called, and each of its three
            // methods ends in a single onResult call.
            WidgetServiceProcessRequester.WidgetServiceCallback cb = 
                    new WidgetServiceProcessRequester.WidgetServiceCallback() {
                @Override
                public void onError(WidgetServiceProcessRequester.WidgetServiceError error) {
                    getCallback().onResult(error.getData());
                }
    
                @Override
                public void onSuccess(WidgetServiceProcessRequester.WidgetServiceResult wsr) {
                    getCallback().onResult(wsr.getData());
                }
                
                @Override
                public void onFailure(Exception e) {
                    getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                }
            };    
            req.showWidgetService(activity, WidgetServiceProcessRequester.WidgetServiceRequest.fromJson(getContext(), params), cb);
    }
}
