/*
 * Opens the "url" bridge parameter in an external browser through the context's openInBrowser,
 * skipping it when the hosting activity is finishing; no result is sent to the callback in either
 * case.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInBrowserHandler extends BridgeAction {
    private void openUrl(Uri uri) {

        Activity activity = (Activity) getWebView().getContext();
        // A finishing activity only gets an error log, and the call returns without opening
        // anything.
        if (activity.isFinishing()) {
            AppLogger.error("UIOpenURLInBrowser", "Failed to open url because activity is finishing");
            return;
        }

        getContext().openInBrowser(activity, uri);
    }

    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);

        Map<String, String> map = ShellUtils.jsonToMap(params);
        Uri uri = Uri.parse(map.get("url"));
        openUrl(uri);
    }
}
