/*
 * Performs an authorization with prompt=none over raw HTTP redirects rather than a browser.
 * authorize sends a GET to the authorize endpoint with redirect following turned off. Each 302
 * Location is followed by sendAuthRequest calling itself, until a URL whose path ends in
 * "/android/redirect" is reached. That URL's query and fragment parameters become either an
 * OAuthError, when "error" is present, or an AuthResponse. Any status other than 302, including a
 * 2xx, is reported to onError as a ProtocolException. Each hop uses the context's cookie store.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

public class ImmediateAuthorizationRequester {

    public static class AuthRequestParams {
        private Map<String, String> params;

        /**
         * Copies the caller's map, then overwrites the SDK fields, "prompt" and "use_vc" even if
         * the JSON supplied them, and drops "client_origin_uri".
         */
        private AuthRequestParams(RalnevanContext context, Map<String, String> parameters) {
            params = new HashMap<String, String>(parameters);

            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getAppIdentity().getPackageName());
            params.put("prompt", "none");
            params.put("use_vc", "1");
            params.remove("client_origin_uri");
        }

        /**
         * The only way to build these params, since the constructor is private. Every JSON entry
         * is carried over through jsonToMap before the fixed keys are applied.
         */
        public static AuthRequestParams fromJson(RalnevanContext context, JSONObject json) {
            Map<String, String> params = ShellUtils.jsonToMap(json);
            return new AuthRequestParams(context, params);
        }

        /**
         * Returns the live map, which authorize turns into query parameters on the first request.
         */
        public Map<String, String> getParams() {
            return params;
        }
    }

    public static class AuthResponse {
        private Map<String, String> params;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private AuthResponse(Map<String, String> params,
                             String code,
                             String idToken,
                             String accessToken,
                             String sessionState) {
            this.params = new HashMap<String, String>(params);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        /**
         * Named fields are null when their key is absent. For example, parameters
         * {access_token=abc, session_state=xyz} give a null code and id token.
         */
        public static AuthResponse fromParams(Map<String, String> params) {
            String code = params.get("code");
            String idToken = params.get("id_token");
            String accessToken = params.get("access_token");
            String sessionState = params.get("session_state");
            return new AuthResponse(params, code, idToken, accessToken, sessionState);
        }

        /**
         * Returns a read-only view of the copy taken at construction.
         */
        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }
    }

    public interface AuthorizationCallback {
        void onSuccess(AuthResponse response);
        void onOAuthError(OAuthError error);
        void onError(Throwable error);
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ImmediateAuthorizationRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Query parameters are sent only on the first hop. Redirect hops pass null because the
     * Location URL carries its own query.
     */
    private void sendAuthRequest(String url,
                                 Map<String, String> queryParams,
                                 final AuthorizationCallback callback) {
        HttpClient client = new HttpClient();
        client.setCookieStore(context.getHttpUtil());
        client.setBaseUrl(url);
        HttpRequest request = ShellUtils.buildRequestHeaders(session, client);
        // With redirects off, a 302 arrives at onFailureWithBody as an HttpResponseException,
        // where its Location is handled.
        request.setFollowRedirects(false);
        request.setMethod("GET");
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                request.addParam(entry.getKey(), entry.getValue());
            }
        }

        AppLogger.verbose("ImmediateAuthorizationRequester",
                "requesting: " + url + " with queryParams: " + request.getParams());

        client.execute(request, new ResponseHandler() {
            private boolean isAndroidRedirect(String url) {
                return Uri.parse(url).getPath().endsWith("/android/redirect");
            }

            // Fragment entries are added after query entries, so a key present in both takes the
            // fragment's value.
            private Map<String, String> parseRedirectParams(String url) {
                Uri uri = Uri.parse(url);
                Map<String, String> params = new HashMap<String, String>();
                if (uri.getEncodedQuery() != null) {
                    params.putAll(ShellUtils.parseQuery(uri.getEncodedQuery()));
                }
                if (uri.getEncodedFragment() != null) {
                    params.putAll(ShellUtils.parseQuery(uri.getEncodedFragment()));
                }
                return params;
            }

            @Override
            public void onSuccessWithCode(String content, int statusCode) {
                super.onSuccess(content);
                AppLogger.verbose("ImmediateAuthorizationRequester", "received: " + content);
                callback.onError(new ProtocolException("unexpected response code: " + statusCode));
            }

            @Override
            public void onFailureWithBody(Throwable error, String content) {
                super.onFailureWithBody(error, content);
                AppLogger.verbose("ImmediateAuthorizationRequester",
                        "received error: " + error + ", content: " + content);
                if (error instanceof HttpResponseException) {
                    HttpResponseException httpResponseException = (HttpResponseException) error;
                    int statusCode = httpResponseException.getStatusCode();
                    Map<String, List<String>> headers = httpResponseException.getHeaders();
                    // Only 302 continues the chain. A 301, 303 or any other status ends it with a
                    // ProtocolException.
                    if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                        callback.onError(new ProtocolException(
                                "unexpected response code: " + statusCode));
                        return;
                    }
                    // When several Location headers are present, the last one is used.
                    String redirectUrl = ShellUtils.getLastElement(headers.get("Location"));
                    if (redirectUrl == null) {
                        callback.onError(new ProtocolException("Location header is missing"));
                        return;
                    }
                    if (redirectUrl == null) {
                        callback.onError(new ProtocolException("Location header has no value"));
                        return;
                    }
                    // For example, a Location of "/next" on a request to host h resolves to h's
                    // "/next" path.
                    try {
                        // A relative Location is resolved against the requested URL.
                        redirectUrl = new URL(new URL(url), redirectUrl).toString();
                    } catch (MalformedURLException e) {
                        callback.onError(e);
                        return;
                    }
                    // query and fragment may carry tokens, so they are left out of the log
                    AppLogger.verbose("ImmediateAuthorizationRequester",
                            "received redirect URL: "
                                    + Uri.parse(redirectUrl).buildUpon().clearQuery().fragment(null).build());
                    // A non-final redirect starts a new request with a fresh client and the same
                    // callback, so the callback fires only when the chain ends.
                    if (!isAndroidRedirect(redirectUrl)) {
                        sendAuthRequest(redirectUrl, null, callback);
                    } else {
                        final Map<String, String> params = parseRedirectParams(redirectUrl);
                        // The "error" key alone decides between the OAuthError and success paths.
                        if (params.containsKey("error")) {
                            OAuthError oAuthError = new OAuthError(params);
                            callback.onOAuthError(oAuthError);
                        } else {
                            AuthResponse authorizationResponse = AuthResponse.fromParams(params);
                            callback.onSuccess(authorizationResponse);
                        }
                    }
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Entry point: the first hop goes to the session's authorize endpoint, carrying the prepared
     * parameters.
     */
    public void authorize(AuthRequestParams authRequestParams, AuthorizationCallback callback) {
        sendAuthRequest(session.getDataStore().getAuthorizeApi(),
                        authRequestParams.getParams(),
                        callback);
    }
}
