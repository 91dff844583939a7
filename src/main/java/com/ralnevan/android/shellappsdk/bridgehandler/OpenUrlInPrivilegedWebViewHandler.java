/*
 * Shows the "url" bridge parameter in a WidgetDialog built on the calling web view's activity and
 * context, unless that activity is finishing; the callback receives no result.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInPrivilegedWebViewHandler extends BridgeAction {
    private void openUrlInWidget(JSBridgingWebView webview, Uri url) {

        // The web view passed in, not getWebView(), supplies the activity, so its context must be
        // an Activity.
        Activity activity = (Activity) (webview.getContext());
        if (activity.isFinishing()) {
            AppLogger.error("UIOpenURLInPrivilegedWebView", "Failed to open url because activity is finishing");
            return;
        }

        WidgetDialog widget = new WidgetDialog(activity, webview.getRalnevanContext());
        // History is cleared and the session's user agent applied before loading, so both are in
        // place when the URL loads.
        widget.clearHistory();
        widget.setUserAgent(getSession().getUserAgent());
        widget.loadUrl(url.toString());
        widget.show();
    }

    @Override
    public void handle(JSBridgingWebView webview, JSONObject params, AppHelper callback) {
        super.handle(webview, params, callback);

        Map<String, String> map = ShellUtils.jsonToMap(params);
        Uri url = Uri.parse(map.get("url"));
        openUrlInWidget(webview, url);
    }
}
