package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.LogoutRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OAuthBrowserAuthorizationHandler extends BridgeAction {

    private void completeWithParams(final Map<String, String> params) {
        LoginUtils.logoutSession(getContext(), getSession(), true, new LoginUtils.Callback() {
            @Override
            public void onComplete() {
                JSONObject o = ShellUtils.mapToJson(params);
                getCallback().onResult(o);
            }
        });
    }
    
    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);
        
        final Activity activity = (Activity) getWebView().getContext();
        
        LogoutRequester req = new LogoutRequester(getContext(), getSession());
        req.showLogout(activity, LogoutRequester.LogoutRequestParams.fromJson(getContext(), params), new LogoutRequester.LogoutCallback() {
            @Override
            public void onSuccess(com.ralnevan.android.shellappsdk.requests.LogoutRequester.LogoutResponse response) {
                completeWithParams(response.getParams());
            }
            
            @Override
            public void onOAuthError(OAuthError error) {
                JSONObject o = ShellUtils.mapToJson(error.getParams());
                getCallback().onResult(o);
            }
            
            @Override
            public void onError(Exception exception) {
                getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
            }
        });
    }
}
