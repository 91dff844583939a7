/*
 * Opens a widget service page in a WidgetDialog and reports how it ends. Both routes build their
 * query with buildUrl from the request's params, whose "service" entry picks the route. Outcomes
 * reach WidgetServiceCallback as JSON wrapped in WidgetServiceResult or WidgetServiceError. A
 * cancelled dialog becomes onError with a nested "extra" object, and a finishing activity becomes
 * onFailure.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.NgcoreWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a widget service page in a WidgetDialog. "user_upgrade" loads the user upgrade API and
 * waits for a ralnevan-scheme redirect. Every other service loads that service's widget endpoint and
 * waits for a JSBridge message.
 */
public class WidgetServiceProcessRequester {
//<editor-fold desc="members">
    private RalnevanContext context;
    private RalnevanSession session;
//</editor-fold>

//<editor-fold desc="constructors">
    public WidgetServiceProcessRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }
//</editor-fold>

//<editor-fold desc="methods">
    private String buildUrl(final Uri.Builder builder, final Map<String, String> params) {
        Map<String, String> newParams = new HashMap<String, String>(params);
        newParams.remove("service");

        // append sdk related parameters
        newParams.put("sdk_name",      "ralnevan-shellapp-sdk-android");
        newParams.put("sdk_version",   UserAgentConfig.getInstance().getVersion());

        if (params.get("service").equals("user_upgrade")) {
            newParams.put("package", context.getAppIdentity().getPackageName());
        }

        ShellUtils.appendQueryParams(builder, newParams);
        return builder.toString();
    }

    public void showWidgetService(final Activity activity, final WidgetServiceRequest request, final WidgetServiceCallback callback) {
        // A finishing activity cannot host the dialog, so onFailure is called at once and nothing
        // is loaded.
        if (activity.isFinishing()) {
            AppLogger.error("WidgetServiceProcessRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }
        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());

        // The cancel error is nested under "extra", for example
        // {"extra":{"error":"user_canceled","error_description":"canceled"}}. The redirect path
        // instead puts the same keys at the top level.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    result.put("error", "user_canceled");
                    result.put("error_description", "canceled");
                    data.put("extra", result);
                } catch (JSONException e) {
                    AppLogger.error("WidgetServiceProcessRequester", "Failed to create cancel error response", e);
                }
                WidgetServiceError error = WidgetServiceError.create(data);
                callback.onError(error);
            }
        });

        // These params already include the SDK entries from WidgetServiceRequest. buildUrl puts
        // the same values again.
        Map<String, String> params = request.getParams();

        // "user_upgrade" opens the user upgrade page instead of a widget page
        final String service = params.get("service");

        ServerConfig config = session.getDataStore();

        if (service.equals("user_upgrade")) {
            AppLogger.debug("WidgetServiceProcessRequester", "service is user_upgrade, so access to ralnevan connect (not widget)");
            dialog.loadUrl(buildUrl(Uri.parse(config.getUserUpgradeApi()).buildUpon(), params), new NgcoreWebViewClient.EmptyWebViewListener() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri redirectedUri = Uri.parse(url);
                    // Only a ralnevan-scheme URL for this user with the user upgrade callback path
                    // is intercepted. Every other URL loads normally (false).
                    if (ShellUtils.isRalnevanScheme(session.getClientId(), redirectedUri)) {
                        if ("/user_upgrade_response_callback".equals(redirectedUri.getPath())) {
                            // dismiss does not run the cancel listener, so a completed redirect is
                            // not also reported as a cancel.
                            dialog.dismiss();
                            AppLogger.debug("WidgetServiceProcessRequester", "got response via Custom URI, path = " + redirectedUri.toString());
                            // The redirect's query becomes flat JSON through mapToJson. For
                            // example, "?error=x&error_description=y" gives
                            // {"error":"x","error_description":"y"}, and the presence of "error"
                            // chooses onError over onSuccess.
                            Map<String, String> params = ShellUtils.parseQuery(redirectedUri.getEncodedQuery());
                            AppLogger.debug("WidgetServiceProcessRequester", "response params = " + params.toString());
                            if (params.containsKey("error")) {
                                WidgetServiceError error = new WidgetServiceError(ShellUtils.mapToJson(params));
                                callback.onError(error);
                            } else {
                                WidgetServiceResult result = new WidgetServiceResult(ShellUtils.mapToJson(params));
                                callback.onSuccess(result);
                            }
                            // Returning true keeps the WebView from loading the custom-scheme
                            // callback URL; every other URL loads normally.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        else {
            // Each non-upgrade service has its own endpoint, looked up in the server config by the
            // service name.
            Uri.Builder builder = Uri.parse(config.getWidgetEndpoint(service)).buildUpon();
            // The dialog's WebView must be a JSBridgingWebView for this cast. The subscription is
            // made before loadUrl, so the handler is in place by the time the page can send its
            // message.
            JSBridge jsBridge = ((JSBridgingWebView) dialog.getWebView()).getJSBridge();

            jsBridge.subscribe("ralnevan.ui.invokeWidgetServiceCallback", new JSBridgeCallback() {
                @Override
                public void handleMessage(String method, JSONObject data, JSBridgeResponse reply) {
                    // The whole message data is passed on, and the presence of an "error" key
                    // picks onError over onSuccess.
                    if (data.has("error")) {
                        WidgetServiceError error = WidgetServiceError.create(data);
                        callback.onError(error);

                    } else {
                        WidgetServiceResult result = WidgetServiceResult.create(data);
                        callback.onSuccess(result);
                    }
                    // After the first message the handler unsubscribes and dismisses the dialog,
                    // so later messages with this name no longer reach the callback. The cancel
                    // listener does not run.
                    jsBridge.unsubscribe("ralnevan.ui.invokeWidgetServiceCallback");
                    dialog.dismiss();
                }
            });
            // This route loads without a URL listener, since the result arrives through the
            // JSBridge instead of a redirect.
            dialog.loadUrl(buildUrl(builder, params));
        }
        dialog.show();
    }
//</editor-fold>

//<editor-fold desc="nested types">
    public interface WidgetServiceCallback {
        public abstract void onSuccess(WidgetServiceResult result);
        public abstract void onFailure(Exception e);
        public abstract void onError(WidgetServiceError error);
    }

    /**
     * Wraps the error JSON without copying it, and getData returns that same object.
     */
    public static class WidgetServiceError {
    //<editor-fold desc="members">
        private JSONObject data;
    //</editor-fold>

    //<editor-fold desc="constructors">
        private WidgetServiceError(final JSONObject data) {
            this.data = data;
        }

        public static WidgetServiceError create(final JSONObject data) {
            return new WidgetServiceError(data);
        }
    //</editor-fold>

    //<editor-fold desc="accessors">
        public JSONObject getData() {
            return data;
        }
    //</editor-fold>
    }

    /**
     * Wraps the result JSON without copying it, and getData returns that same object.
     */
    public static class WidgetServiceResult {
    //<editor-fold desc="members">
        private JSONObject data;
    //</editor-fold>

    //<editor-fold desc="constructors">
        private WidgetServiceResult(final JSONObject data) {
            this.data = data;
        }

        public static WidgetServiceResult create(final JSONObject data) {
            return new WidgetServiceResult(data);
        }
    //</editor-fold>

    //<editor-fold desc="accessors">
        public JSONObject getData() {
            return data;
        }
    //</editor-fold>
    }
    
    /**
     * Copies the input and sets "sdk_name" and "sdk_version", overwriting any input values, then
     * drops "client_origin_uri". "package" is not added here; buildUrl adds it for "user_upgrade"
     * only. getParams returns this live map.
     */
    public static class WidgetServiceRequest {
    //<editor-fold desc="members">
        private Map<String, String> params;
    //</editor-fold>

    //<editor-fold desc="constructors">
        private WidgetServiceRequest(final RalnevanContext context, final Map<String, String> parameters) {
            this.params = new HashMap<String, String>(parameters);

            // append sdk related parameters
            params.put("sdk_name",      "ralnevan-shellapp-sdk-android");
            params.put("sdk_version",   UserAgentConfig.getInstance().getVersion());

            // remove unneccessary one
            params.remove("client_origin_uri");
        }

        /**
         * The JSON object is flattened by ShellUtils.jsonToMap, and its "service" entry later
         * picks the route in showWidgetService.
         */
        public static WidgetServiceRequest fromJson(final RalnevanContext context, final JSONObject jsonObj) {
            Map<String, String> params = ShellUtils.jsonToMap(jsonObj);
            return new WidgetServiceRequest(context, params);
        }
    //</editor-fold>

    //<editor-fold desc="accessors">
        public Map<String, String> getParams() {
            return params;
        }
    //</editor-fold>
    }
//</editor-fold>
}
