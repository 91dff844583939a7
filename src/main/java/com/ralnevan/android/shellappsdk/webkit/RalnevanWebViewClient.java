/*
 * Turns navigations to the ralnevan-client-bridge scheme into JSBridge calls and answers them by
 * running JavaScript in the page. A message travels in the URL fragment as JSON with an optional
 * id, a method and params. The result comes back through a javascript: URL that carries the id.
 * The client also shows a local error page on failed loads and prompts for HTTP auth when no
 * credentials are stored. setBridge must run before any bridge URL arrives, which
 * JSBridgingWebView.setWebViewClient does.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewClient extends WebViewClient {

    private JSBridge bridge;

    private JSONObject parseBridgeMessage(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        if (!"ralnevan-client-bridge".equals(uri.getScheme())) {
            return null;
        }
        try {
            String message = uri.getFragment();
            if (message == null) {
                return null;
            }
            return new JSONObject(message);
        } catch (JSONException ex) {
            AppLogger.error("RalnevanWebViewClient","Bad bridge message", ex);
            return null;
        }
    }

    private void showAuthDialog(final WebView view, final HttpAuthHandler handler, final String host,
            final String realm) {
        // Requires the WebView to have an Activity context; a finishing activity cannot show a
        // dialog, so the request is cancelled instead.
        Activity act = (Activity)view.getContext();
        if (act.isFinishing()) {
            AppLogger.error("RalnevanWebViewClient", "Failed to show a dialog because activity is finishing");
            handler.cancel();
            return;
        }
        final EditText nameEdit = new EditText(act);
        nameEdit.setHint("Name");
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        final EditText passEdit = new EditText(act);
        passEdit.setHint("Password");
        passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout linear = new LinearLayout(act);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(nameEdit);
        linear.addView(passEdit);

        // The dialog is not cancelable, so a back press cannot close it and leave the handler
        // pending.
        new AlertDialog.Builder(act)
            .setTitle("User Authentication")
            .setCancelable(false)
            .setView(linear)
            .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String userName = nameEdit.getText().toString();
                    String password = passEdit.getText().toString();
                    // Storing the credentials lets onReceivedHttpAuthRequest reuse them on the
                    // next challenge for this host and realm.
                    view.setHttpAuthUsernamePassword(host, realm, userName, password);
                    handler.proceed(userName, password);
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                    dialog.dismiss();
                }
            })
            .create().show();

    }

    private void showLoadError(WebView view, String url) {
        String data = "<html>"
            + "<head><meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'></head>"
            + "<body>"
            + "<h1>" + "ネットワークエラー" + "</h1>"
            + "<p>" + "インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。" + "</p>"
            + "<p>" + "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + "再読み込み" + "</a></p>"
            + "</body></html>";
        // The failing URL serves as both base and history URL, so the reload link and the back
        // stack point at the page that failed; inside the link the URL is HTML-encoded.
        view.loadDataWithBaseURL(url, data, "text/html", "UTF-8", url);
    }

    private void handleBridgeMessage(final WebView view, String callerUrl, JSONObject message) {
        try {
            // A missing id still dispatches the call but suppresses any response; a missing method
            // or params that are not an object throws JSONException, and the message is dropped
            // with only a log.
            final String id = message.optString("id", null);
            String method = message.getString("method");
            JSONObject params = message.getJSONObject("params");
            JSBridgeResponse response = new JSBridgeResponse() {
                public void submit(JSONObject result) {
                    if (id != null) sendBridgeResponse(view, id, result);
                }
            };
            AppLogger.verbose("RalnevanWebViewClient", "received bridge message for " + id + ": " + method + ", " + params);
            // The boolean result is ignored, so a refused caller URL or an unknown method gets no
            // response.
            bridge.publish(method, params, response, callerUrl);
        } catch (JSONException ex) {
            // bad message
            AppLogger.error("RalnevanWebViewClient", "Bad bridge message", ex);
        }
    }

    private void sendBridgeResponse(WebView view, String id, JSONObject result) {
        JSONObject response = new JSONObject();
        try {
            response.put("id", id);
            // JSONObject.put removes the key when the result is null, so the page then receives
            // only the id.
            response.put("result", result);
        } catch (JSONException ex) {
            AppLogger.error("RalnevanWebViewClient", "Bad bridge response", ex);
            return;
        }
        AppLogger.verbose("RalnevanWebViewClient", "sending bridge response for " + id + ": " + result);
        // The JSON text becomes the call's argument, e.g.
        // invokeResponseCallback({"id":"7","result":{"ok":true}});
        view.loadUrl("javascript:ralnevan.bridge.android.invokeResponseCallback(" + response.toString() + ");");
    }

    void setBridge(JSBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        view.stopLoading();
        showLoadError(view, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
            final String realm) {
        String username = null;
        String password = null;

        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
        // Stored credentials are used only when the handler allows it and both parts exist;
        // otherwise the user is asked.
        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            showAuthDialog(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        JSONObject message = parseBridgeMessage(url);
        if (message == null) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            // The bridge's URL check sees the URL of the page currently shown, not the bridge URL.
            String callerUrl = view.getUrl();
            handleBridgeMessage(view, callerUrl, message);
            return true;
        }
    }
}
