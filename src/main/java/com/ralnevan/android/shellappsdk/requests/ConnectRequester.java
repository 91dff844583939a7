/*
 * Runs the authorization and consent flow inside an in-app WidgetDialog instead of an external
 * browser, reporting to a ConnectCallback. showConnectDialog appends ConnectParams to the
 * authorize API URL and loads it in the dialog's web view. A URL-loading hook watches each
 * navigation; a URL that ShellUtils.isRalnevanScheme accepts for the session's client id, with
 * path /authorization_response_callback, closes the dialog and its query becomes a ConnectResult
 * or an OAuthError. Cancelling the dialog is reported as a user_canceled OAuth error.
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

public class ConnectRequester {

    public static interface ConnectCallback {

        public void onSuccess(ConnectResult result);

        public void onErrorResponse(OAuthError error);

        public void onError(Throwable error);
    }

    public static class ConnectResult {

        /**
         * Missing keys leave the matching field null; the whole query map is also kept as a copy,
         * exposed read-only by getValues.
         */
        public static ConnectResult fromMap(Map<String, String> values) {
            String code = values.get("code");
            String idToken = values.get("id_token");
            String accessToken = values.get("access_token");
            String sessionState = values.get("session_state");
            return new ConnectResult(values, code,
                    idToken, accessToken, sessionState);
        }

        private Map<String, String> values;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private ConnectResult(Map<String, String> values, String code,
                String idToken, String accessToken, String sessionState) {
            this.values = new HashMap<String, String>(values);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public Map<String, String> getValues() {
            return Collections.unmodifiableMap(this.values);
        }

        public String getAccessToken() {
            return this.accessToken;
        }

        public String getSessionState() {
            return this.sessionState;
        }
    }

    public static class ConnectParams {

        /**
         * Unlike ConsentParams.create, no session_token_kid is added here.
         */
        public static ConnectParams create(RalnevanContext ctx, JSONObject params) {
            Map<String, String> map = ShellUtils.jsonToMap(params);
            return new ConnectParams(ctx, map);
        }

        private Map<String, String> params;

        private ConnectParams(RalnevanContext ctx, Map<String, String> params) {
            // Fixed entries are written after the copy and override caller values of the same
            // keys; client_origin_uri is always removed.
            this.params = new HashMap<String, String>(params);
            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance()
                    .getVersion());
            this.params.put("package", ctx.getAppIdentity().getPackageName());
            this.params.put("prompt", "consent");
            this.params.put("use_vc", "1");
            this.params.remove("client_origin_uri");
        }

        public Map<String, String> getParams() {
            return this.params;
        }

    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ConnectRequester(RalnevanContext context,
            RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void showConnectDialog(final Activity activity,
            ConnectParams connectParams, final ConnectCallback callback) {

        // A finishing activity gets onError and no dialog is created.
        if (activity.isFinishing()) {
            AppLogger.error("ConnectRequester", //$NON-NLS-1$
                    "Failed to show a dialog because activity is finishing"); //$NON-NLS-1$
            callback.onError(new IllegalStateException(
                    "Activity is finishing")); //$NON-NLS-1$
            return;
        }

        Uri.Builder uriBuilder =
                Uri.parse(
                        this.session.getDataStore()
                                .getAuthorizeApi())
                        .buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, connectParams.getParams());
        final WidgetDialog dialog = new WidgetDialog(activity, this.context);
        dialog.clearHistory();
        dialog.setUserAgent(this.session.getUserAgent());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Builds the same error and error_description pair the browser flows use for a
                // cancel, so callers see one shape; if JSON building fails the warning is logged
                // and the error is still reported with whatever keys were set.
                JSONObject response = new JSONObject();

                try {
                    response.put("error", "user_canceled");
                    response.put("error_description", "canceled");
                } catch (JSONException e) {
                    AppLogger.warn("ConnectRequester",
                            "Failed to create cancel error response", e);
                }

                OAuthError oauthError = new OAuthError(
                        ShellUtils.jsonToMap(response));

                callback.onErrorResponse(oauthError);
            }

        });
        dialog.loadUrl(uriBuilder.toString(),
                new NgcoreWebViewClient.EmptyWebViewListener() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        // URLs that fail the scheme check, or that use another path, return false
                        // so the web view keeps loading them itself.
                        if (ShellUtils.isRalnevanScheme(
                                ConnectRequester.this.session.getClientId(),
                                uri)) {
                            if ("/authorization_response_callback".equals(uri
                                    .getPath())) {
                                // dismiss, unlike cancel, does not run the OnCancelListener, so a
                                // completed flow is not also reported as user_canceled.
                                dialog.dismiss();

                                Map<String, String> params =
                                        ShellUtils.parseQuery(uri
                                                .getEncodedQuery());
                                // An error key in the query makes it a failure even when a code or
                                // tokens are also present.
                                if (params.containsKey("error")) {
                                    OAuthError oauthError = new OAuthError(
                                            params);
                                    callback.onErrorResponse(oauthError);
                                } else {
                                    ConnectResult result = ConnectResult
                                            .fromMap(params);
                                    callback.onSuccess(result);
                                }
                                // Returning true stops the web view from loading the callback URL.
                                return true;
                            }
                        }
                        return false;
                    }
                });
        dialog.show();

    }

}
