/*
 * Shows the logout page in a WebView dialog over the caller's activity and waits for it to
 * navigate to the client's callback URL. showLogout builds the logout URL from LogoutRequestParams
 * and loads it in a WidgetDialog with the session's user agent. It then intercepts each
 * navigation. A URL with the client's scheme and the path "/logout_response_callback" closes the
 * dialog, and its query becomes an OAuthError or a LogoutResponse. Canceling the dialog reports a
 * "user_canceled" OAuthError. Any other URL loads normally inside the dialog.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.NgcoreWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequester {

    public static class LogoutRequestParams {
        private Map<String, String> params;

        /**
         * Copies the caller's map, overwrites the SDK and package fields, and drops
         * "client_origin_uri". Unlike the authorization params, no prompt or use_vc keys are
         * added.
         */
        private LogoutRequestParams(RalnevanContext context, Map<String, String> parameters) {
            params = new HashMap<String, String>(parameters);

            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getAppIdentity().getPackageName());
            params.remove("client_origin_uri");
        }

        public static LogoutRequestParams fromJson(RalnevanContext context, JSONObject json) {
            Map<String, String> params = ShellUtils.jsonToMap(json);
            return new LogoutRequestParams(context, params);
        }

        /**
         * Returns the live map, which showLogout appends to the logout URL as query parameters.
         */
        public Map<String, String> getParams() {
            return params;
        }
    }

    public static class LogoutResponse {
        private Map<String, String> params;

        /**
         * Keeps its own copy, so later changes to the parsed query map do not reach the response.
         */
        private LogoutResponse(Map<String, String> params) {
            this.params = new HashMap<String, String>(params);
        }

        public static LogoutResponse fromParams(Map<String, String> params) {
            return new LogoutResponse(params);
        }

        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }
    }

    public interface LogoutCallback {
        void onSuccess(LogoutResponse response);
        void onOAuthError(OAuthError error);
        void onError(Exception error);
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public LogoutRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void showLogout(Activity activity,
                           LogoutRequestParams logoutRequestParams,
                           final LogoutCallback callback) {

        // A dialog cannot be shown on a finishing activity. The call therefore fails early through
        // onError, and no page is loaded.
        if (activity.isFinishing()) {
            AppLogger.error("LogoutRequester",
                    "Failed to show a dialog because activity is finishing");
            callback.onError(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder requestBuilder = Uri.parse(
                session.getDataStore().getLogoutApi()).buildUpon();
        ShellUtils.appendQueryParams(requestBuilder, logoutRequestParams.getParams());

        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The error is built as JSON so it goes through the same jsonToMap and OAuthError
                // path as server errors. put with string values does not throw here.
                JSONObject json = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                } catch (JSONException e) {
                    // never reach here
                    AppLogger.error("LogoutRequester",
                            "Failed to create cancel error response", e);
                }
                OAuthError oAuthError = new OAuthError(ShellUtils.jsonToMap(json));
                callback.onOAuthError(oAuthError);
            }
        });
        dialog.loadUrl(requestBuilder.toString(), new NgcoreWebViewClient.EmptyWebViewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
                Uri url = Uri.parse(stringUrl);
                String clientId = session.getClientId();

                // The URL must both match the scheme tied to the client id and have this exact
                // path. Any other URL loads normally inside the dialog.
                boolean isSchemeRelevant = ShellUtils.isRalnevanScheme(clientId, url);
                String urlPath = url.getPath();
                boolean isLogoutResponseCallback =
                        "/logout_response_callback".equals(urlPath);

                // The dialog is dismissed before the callback runs. Dismissing does not trigger
                // the cancel listener, so the cancel error is not also reported.
                if (isSchemeRelevant && isLogoutResponseCallback) {
                    dialog.dismiss();
                    Map<String, String> params = ShellUtils.parseQuery(url.getEncodedQuery());

                    if (params.containsKey("error")) {
                        OAuthError oAuthError = new OAuthError(params);
                        callback.onOAuthError(oAuthError);
                    } else {
                        LogoutResponse logoutResponse = LogoutResponse.fromParams(params);
                        callback.onSuccess(logoutResponse);
                    }
                    // Returning true stops the WebView from loading the callback URL itself.
                    // Returning false below lets every other URL load.
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }
}
