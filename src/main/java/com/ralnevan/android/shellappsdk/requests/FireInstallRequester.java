/*
 * Sends a GET to the session's fire-install endpoint, with the client id, SDK name and version,
 * app package, webview tracking cookie and idfa as query parameters, and reports the result
 * through a three-way callback. FireInstallParams builds the query map and requestInstall appends
 * it to the endpoint URL. FireInstallResponse parses a successful JSON body. A failed HTTP
 * response whose body is JSON with an "error" key becomes an OAuthError. Any other failure, or a
 * success body that does not parse, goes to onError.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

public class FireInstallRequester {
    public static class FireInstallParams {
        private Map<String, String> params;

        /**
         * Writes six fixed keys into a new map. A null tracking cookie or idfa is stored as a null
         * value, since HashMap accepts nulls.
         */
        public FireInstallParams(RalnevanContext context, RalnevanSession session,
                                 String trackingCookieInAppWebview, String idfa) {
            params = new HashMap<String, String>();
            params.put("client_id", session.getClientId());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getAppIdentity().getPackageName());
            params.put("tracking_cookie_in_app_webview", trackingCookieInAppWebview);
            params.put("idfa",idfa);
        }

        /**
         * Returns the live map, not a copy, so changes a caller makes here reach the query that
         * requestInstall builds.
         */
        public Map<String, String> getParams() {
            return params;
        }
    }

    public interface FireInstallCallback {
        void onSuccess(FireInstallResponse response);

        void onOAuthError(OAuthError error);

        void onError(Throwable e);
    }

    public static class FireInstallResponse {
        private boolean launchBrowser;
        private String trackingUrl;

        private FireInstallResponse(boolean launchBrowser, String trackingUrl) {
            this.launchBrowser = launchBrowser;
            this.trackingUrl = trackingUrl;
        }

        /**
         * The URL is only required when the flag is true. For example, {"isLaunchBrowser":false}
         * gives a null tracking URL without error. {"isLaunchBrowser":true} with no "trackingUrl"
         * throws JSONException from getString.
         */
        public static FireInstallResponse fromJson(RalnevanContext context, JSONObject json)
                throws JSONException {
            boolean launchBrowser =
                    JsonBooleans.getBoolean(json, "isLaunchBrowser");
            String trackingUrl = null;
            if (launchBrowser) {
                trackingUrl = json.getString("trackingUrl");
            }
            return new FireInstallResponse(launchBrowser, trackingUrl);
        }

        public boolean isLaunchBrowser() {
            return launchBrowser;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public FireInstallRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Runs asynchronously: the callback is invoked from the ResponseHandler once the request
     * finishes, not before this method returns.
     */
    public void requestInstall(FireInstallParams params, final FireInstallCallback callback) {
        Uri.Builder requestBuilder = Uri.parse(session.getDataStore().getFireInstallApi()).buildUpon();
        ShellUtils.appendQueryParams(requestBuilder, params.getParams());

        String requestUrl = requestBuilder.toString();
        HttpClient client = new HttpClient();
        // The context's HTTP utility is set as the cookie store, so this request shares cookies
        // with the other requesters that do the same.
        client.setCookieStore(context.getHttpUtil());
        client.setBaseUrl(requestUrl);

        // buildRequestHeaders creates the request carrying the session's headers for this client.
        // The method is set afterwards on that returned request.
        HttpRequest request = ShellUtils.buildRequestHeaders(session, client);
        request.setMethod("GET");

        AppLogger.verbose("FireInstallRequester", "requesting: " + requestUrl);

        client.execute(request, new ResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                AppLogger.verbose("FireInstallRequester", "received: " + content);
                try {
                    // A body that is not a JSON object, or that lacks the fields fromJson needs,
                    // reaches onError instead of onSuccess.
                    JSONObject json = new JSONObject(content);
                    FireInstallResponse response =
                            FireInstallResponse.fromJson(context, json);
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailureWithBody(Throwable error, String content) {
                super.onFailureWithBody(error, content);

                // Only HTTP status failures are checked for an OAuth error body. Other failures
                // skip straight to onError with the original throwable.
                if (error instanceof HttpResponseException) {
                    AppLogger.verbose("FireInstallRequester",
                            "received error: " + error + ", statusCode="
                                    + ((HttpResponseException) error).getStatusCode());
                    try {
                        Map<String, String> errorParams =
                                ShellUtils.jsonToMap(new JSONObject(content));
                        // A JSON body without "error" would make OAuthError's constructor throw.
                        // Throwing JSONException here sends that case to the fallback below
                        // instead.
                        if (!errorParams.containsKey("error")) {
                            throw new JSONException("error key is missing");
                        }
                        OAuthError oAuthError = new OAuthError(errorParams);
                        callback.onOAuthError(oAuthError);
                        return;
                    } catch (JSONException e) {
                        // not an OAuth error body; report the original error below
                    }
                }
                // Reached for non-HTTP failures and for bodies that are not an OAuth error. The
                // original error is passed on, not the parse exception.
                callback.onError(error);
            }
        });
    }
}
