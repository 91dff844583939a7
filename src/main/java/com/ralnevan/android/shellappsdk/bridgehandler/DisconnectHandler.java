/*
 * Handles a disconnect request from the page. It sends an uninstall request built from the bridge
 * params. On success it logs the session out locally without clearing data, then returns the
 * server's response params as JSON. Server OAuth errors and thrown failures go straight back
 * through the callback, and in those cases no local logout runs.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.requests.UninstallRequester;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class DisconnectHandler extends BridgeAction {
    private void respondWithResult(final Map<String, String> result) {

        // Passing false keeps the device id, user id, active flag and cookies. The page is
        // answered only from onComplete, which runs after LoginUtils has cleared visibility and
        // the session id.
        LoginUtils.logoutSession(getContext(), getSession(), false, new LoginUtils.Callback() {
            @Override
            public void onComplete() {
                getCallback().onResult(ShellUtils.mapToJson(result));
            }
        });
    }

    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
        super.handle(webView, params, callback);

        // The cast needs the web view to have been created with an Activity context, otherwise it
        // throws ClassCastException before any request is sent.
        Activity activity = (Activity) getWebView().getContext();
        new UninstallRequester(getContext(), getSession()).requestUninstall(activity, UninstallRequester.UninstallRequest.fromJson(getContext(), params),
                new UninstallRequester.UninstallCallback() {
                    @Override
                    public void onError(OAuthError error) {
                        getCallback().onResult(ShellUtils.mapToJson(error.getParams()));
                    }

                    @Override
                    public void onSuccess(UninstallRequester.UninstallResponse response) {
                        respondWithResult(response.getParams());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Thrown failures are reported as internal_error with the exception text,
                        // unlike onError, which forwards the server's own error params.
                        getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                    }
                });
    }
}
