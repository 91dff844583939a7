/*
 * Shows a LogoutRequester flow in the hosting activity and reports its outcome to the bridge
 * callback as JSON. A successful response is held until LoginUtils.logoutSession finishes, and
 * only then are its parameters returned. OAuth errors return the error's parameters, and other
 * exceptions return an internal_error object with the exception text.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.LogoutRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OAuthBrowserAuthorizationHandler extends BridgeAction {

    /**
     * The params map is captured by the inner callback, so the response is sent only after the
     * session logout completes.
     */
    private void completeWithParams(final Map<String, String> params) {
        LoginUtils.logoutSession(getContext(), getSession(), true, new LoginUtils.Callback() {
            @Override
            public void onComplete() {
                getCallback().onResult(ShellUtils.mapToJson(params));
            }
        });
    }
    
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);
        
        // The web view's context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        final Activity activity = (Activity) getWebView().getContext();
        
        LogoutRequester req = new LogoutRequester(getContext(), getSession());
        req.showLogout(activity, LogoutRequester.LogoutRequestParams.fromJson(getContext(), params), new LogoutRequester.LogoutCallback() {
            @Override
            public void onSuccess(LogoutRequester.LogoutResponse response) {
                completeWithParams(response.getParams());
            }
            
            @Override
            public void onOAuthError(OAuthError error) {
                getCallback().onResult(ShellUtils.mapToJson(error.getParams()));
            }
            
            @Override
            public void onError(Exception exception) {
                getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
            }
        });
    }
}
