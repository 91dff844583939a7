/*
 * Sends the user through an authorization and consent flow in the external browser and reports the
 * outcome to an AuthorizationCallback. openConsentPage builds a consent URI on the authorize API
 * from ConsentParams, wraps it as both redirect targets of a session-check URI from
 * buildAuthorizationUri, subscribes a listener for the /authorization_response_callback path on
 * the context's callback intent receiver, and then opens the wrapped URI. The listener turns a
 * returned query, or a cancel, into either an AuthorizationResult or an OAuthError. The context
 * and session fields are protected so subclasses can build further URIs from the same data store.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.CallbackListener;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthorizationConsentRequester {

    public static interface AuthorizationCallback {

        public void onSuccess(AuthorizationResult result);

        public void onErrorResponse(OAuthError error);

        public void onError(Throwable error);
    }

    /**
     * Holds the query parameters returned on the authorization callback, with the common OAuth
     * fields pulled out.
     */
    public static class AuthorizationResult {

        public static AuthorizationResult fromMap(Map<String, String> values) {
            // Any of these four keys may be absent, in which case the matching field is null; the
            // full map is kept as well.
            String code = values.get("code");
            String idToken = values.get("id_token");
            String accessToken = values.get("access_token");
            String sessionState = values.get("session_state");
            return new AuthorizationResult(values, code,
                    idToken, accessToken, sessionState);
        }

        private Map<String, String> values;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private AuthorizationResult(Map<String, String> values, String code,
                String idToken, String accessToken, String sessionState) {
            // Copies the map so later changes to the caller's map do not reach this result;
            // getValues then hands out a read-only view of the copy.
            this.values = new HashMap<String, String>(values);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public Map<String, String> getValues() {
            return Collections.unmodifiableMap(this.values);
        }

        public String getIdToken() {
            return this.idToken;
        }

        public String getAccessToken() {
            return this.accessToken;
        }

        public String getSessionState() {
            return this.sessionState;
        }
    }

    public static class ConsentParams {

        public static ConsentParams create(RalnevanContext ctx, JSONObject params,
                String sessionTokenKid) {
            // session_token_kid is put after the JSON is converted, so it replaces any key of that
            // name already in params.
            Map<String, String> map = ShellUtils.jsonToMap(params);
            map.put("session_token_kid", sessionTokenKid);
            return new ConsentParams(ctx, map);
        }

        private Map<String, String> params;

        private ConsentParams(RalnevanContext ctx, Map<String, String> params) {
            // The fixed SDK, package, prompt and use_vc entries are put after copying, so they
            // override caller values with the same keys, and client_origin_uri is always dropped
            // before any URI is built.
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
            // Returns the live map; EasyRegistrationRequester reads nickname from it, and any
            // change made through it reaches URIs built afterwards.
            return this.params;
        }

    }

    protected RalnevanContext context;
    protected RalnevanSession session;

    public AuthorizationConsentRequester(RalnevanContext context,
            RalnevanSession session) {

        this.context = context;
        this.session = session;
    }

    /**
     * Both redirect targets travel as query parameters of the authorization URL. client_id is the
     * session's client id.
     */
    public Uri buildAuthorizationUri(Uri redirectUri,
            Uri redirectUriWhenExistsSession) {

        // The session-check API URL is the base; any query parameters already in that URL are kept
        // by buildUpon.
        Uri.Builder uriBuilder = Uri.parse(
                this.session.getDataStore()
                        .getSessionCheckApi())
                .buildUpon();

        Map<String, String> params = new HashMap<String, String>();
        params.put("redirect_uri", redirectUri.toString());
        params.put("redirect_uri_when_exists_session",
                redirectUriWhenExistsSession.toString());
        params.put("client_id", this.session.getClientId());
        params.put("package", this.context.getAppIdentity().getPackageName()); //$NON-NLS-1$

        ShellUtils.appendQueryParams(uriBuilder, params);

        return uriBuilder.build();
    }

    public Uri buildConsentUri(ConsentParams params) {
        Uri.Builder uriBuilder =
                Uri.parse(
                        this.session.getDataStore()
                                .getAuthorizeApi())
                        .buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, params.getParams());

        return uriBuilder.build();
    }

    public void openConsentPage(final Activity activity,
            ConsentParams consentParams, final AuthorizationCallback callback) {

        // With a finishing activity the caller gets onError and nothing is subscribed or opened.
        if (activity.isFinishing()) {
            AppLogger.error("AuthorizationConsentRequester", //$NON-NLS-1$
                    "Failed to open url because activity is finishing"); //$NON-NLS-1$
            callback.onError(new IllegalStateException(
                    "Activity is finishing")); //$NON-NLS-1$
            return;
        }

        Uri consentUri = buildConsentUri(consentParams);
        // The consent URI is passed as both redirect targets, so whether or not a session exists
        // the browser is sent on to the same consent page.
        final Uri redirectTo = buildAuthorizationUri(consentUri, consentUri);

        // The listener is registered before the browser opens, so it is already in place when the
        // callback redirect comes back.
        this.context
                .getCallbackIntentReceiver()
                .subscribe2(
                        "/authorization_response_callback",
                        new CallbackListener() {

                            @Override
                            public void onCancel() {
                                // A cancel is reported as an OAuth error response with error
                                // user_canceled, so callers handle it on the same path as an error
                                // returned by the server.
                                Map<String, String> params =
                                        new HashMap<String, String>();
                                params.put("error",
                                        "user_canceled"); //$NON-NLS-1$
                                params.put("error_description",
                                        "canceled"); //$NON-NLS-1$

                                OAuthError oauthError = new OAuthError(params);

                                callback.onErrorResponse(oauthError);
                            }

                            @Override
                            public void onCallback(String scheme, Uri uri) {
                                Map<String, String> params =
                                        ShellUtils.parseQuery(uri
                                                .getEncodedQuery());

                                // Any error key wins: the callback is treated as a failure even if
                                // a code or tokens are also present.
                                if (params.containsKey("error")) {
                                    OAuthError oauthError = new OAuthError(
                                            params);
                                    callback.onErrorResponse(oauthError);
                                } else {
                                    AuthorizationResult result =
                                            AuthorizationResult
                                                    .fromMap(params);
                                    callback.onSuccess(result);
                                }
                            }
                        });

        AppLogger.verbose("AuthorizationConsentRequester", //$NON-NLS-1$
                "launching external browser: " + redirectTo); //$NON-NLS-1$

        this.context.openInBrowser(activity, redirectTo);
    }

}
