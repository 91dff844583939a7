/*
 * Runs the uninstall flow in a web page shown in a WidgetDialog. UninstallRequest turns JSON into
 * query parameters, and requestUninstall appends them to the uninstall API URL, loads the page and
 * watches each navigation. The callback redirect's query parameters become either an
 * UninstallResponse or an OAuthError. UninstallCallback gets onFailure when the activity is
 * finishing, onError when the dialog is cancelled or the redirect carries "error", and onSuccess
 * otherwise.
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

/**
 * Shows the uninstall page in a WidgetDialog. It waits for the page to redirect to the
 * ralnevan-scheme callback URL and turns that redirect into a callback.
 */
public class UninstallRequester {
//<editor-fold desc="members">
    private RalnevanContext context;
    private RalnevanSession session;
//</editor-fold>

//<editor-fold desc="constructors">
    public UninstallRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }
//</editor-fold>

//<editor-fold desc="methods">
    public void requestUninstall(final Activity activity, final UninstallRequest request, final UninstallCallback callback) {
        // A finishing activity cannot host the dialog, so the failure is reported at once and no
        // page is loaded.
        if (activity.isFinishing()) {
            AppLogger.error("UninstallRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }
        final Uri uri = Uri.parse(session.getDataStore().getUninstallApi());
        Uri.Builder builder = uri.buildUpon();
        // The builder starts from the full configured URL, so any query already on it stays, and
        // the request params are appended to it.
        ShellUtils.appendQueryParams(builder, request.getParams());

        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.setUserAgent(session.getUserAgent());

        // Cancelling is reported as an OAuthError through onError, not through onFailure, with
        // error "user_canceled" and description "canceled".
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("error", "user_canceled");
                    jsonObj.put("error_description", "canceled");
                } catch (JSONException e) {
                    AppLogger.error("UninstallRequester", "Failed to create cancel error response", e);
                }
                OAuthError error = new OAuthError(ShellUtils.jsonToMap(jsonObj));
                callback.onError(error);
            }
        });
        dialog.loadUrl(builder.toString(), new NgcoreWebViewClient.EmptyWebViewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only a ralnevan-scheme URL for this user with the uninstall callback path is
                // intercepted. Every other URL loads normally (false).
                if (ShellUtils.isRalnevanScheme(session.getClientId(), uri)) {
                    if ("/uninstall_response_callback".equals(uri.getPath())) {
                        // dismiss, unlike cancel, does not run the cancel listener, so a completed
                        // redirect is not also reported as a cancel.
                        dialog.dismiss();
                        // The "error" key alone decides the outcome. For example,
                        // "?error=access_denied&error_description=x" goes to onError with both
                        // entries, and "?result=ok" goes to onSuccess.
                        Map<String, String> params = ShellUtils.parseQuery(uri.getEncodedQuery());
                        if (params.containsKey("error") == false) {
                            UninstallResponse response = UninstallResponse.create(params);
                            callback.onSuccess(response);
                        }
                        else {
                            OAuthError error = new OAuthError(params);
                            callback.onError(error);
                        }
                        // Returning true keeps the WebView from trying to load the custom-scheme
                        // callback URL.
                        return true;
                    }
                }
                return false;
            }
        });
        dialog.show();
    }
//</editor-fold>

//<editor-fold desc="nested types">
    public interface UninstallCallback {
        public abstract void onSuccess(UninstallResponse response);
        public abstract void onFailure(Exception e);
        public abstract void onError(OAuthError error);
    }

    /**
     * The params are a copy of the input, then "sdk_name", "sdk_version" and "package" are put and
     * "client_origin_uri" is removed. An input entry with one of these keys is overwritten or
     * dropped. getParams returns this live map, so a caller's edits reach the query of a later
     * requestUninstall.
     */
    public static class UninstallRequest {
    //<editor-fold desc="members">
        private Map<String, String> params;
    //</editor-fold>

    //<editor-fold desc="constructors">
        private UninstallRequest(final RalnevanContext context, final Map<String, String> parameters) {
            this.params = new HashMap<String, String>(parameters);

            // append sdk related parameters
            params.put("sdk_name",      "ralnevan-shellapp-sdk-android");
            params.put("sdk_version",   UserAgentConfig.getInstance().getVersion());

            params.put("package", context.getAppIdentity().getPackageName());

            // remove unneccessary one
            params.remove("client_origin_uri");
        }

        /**
         * The JSON object is flattened by ShellUtils.jsonToMap before the constructor adds the SDK
         * and package entries.
         */
        public static UninstallRequest fromJson(final RalnevanContext context, final JSONObject jsonObj) {
            Map<String, String> params = ShellUtils.jsonToMap(jsonObj);
            return new UninstallRequest(context, params);
        }
    //</editor-fold>

    //<editor-fold desc="accessors">
        public Map<String, String> getParams() {
            return params;
        }
    //</editor-fold>
    }

    /**
     * Copies the callback's query parameters. getParams returns a read-only view, so neither the
     * redirect's map nor a caller can change the stored values.
     */
    public static class UninstallResponse {
    //<editor-fold desc="members">
        private Map<String, String> params;
    //</editor-fold>

    //<editor-fold desc="constructors">
        private UninstallResponse(final Map<String, String> params) {
            this.params = new HashMap<String, String>(params);
        }

        public static UninstallResponse create(final Map<String, String> params) {
            return new UninstallResponse(params);
        }
    //</editor-fold>

    //<editor-fold desc="accessors">
        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }
    //</editor-fold>
    }
//</editor-fold>
}
