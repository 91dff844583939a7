/*
 * Adds a registration step in front of the browser consent flow inherited from
 * AuthorizationConsentRequester. openRegistrationPage signs a registration token with the session
 * token, builds the consent URI, wraps it in a registration URI that carries the token and points
 * back to the consent page, and passes that as the redirect_uri of the session-check URI, with the
 * consent URI as redirect_uri_when_exists_session. The callback subscription and result handling
 * then mirror openConsentPage.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.CallbackListener;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyRegistrationRequester extends AuthorizationConsentRequester{

    public EasyRegistrationRequester(RalnevanContext context,
            RalnevanSession session) {
        super(context, session);
    }

    public Uri buildRegistrationUri(Uri consentUri, String registerToken) {
        Uri.Builder uriBuilder =
                Uri.parse(
                        this.session.getDataStore()
                                .getEasyRegistrationApi())
                        .buildUpon();

        Map<String, String> params = new HashMap<String, String>();
        params.put("register_token", registerToken);
        // Once registration is done, the flow continues at the consent URI given here.
        params.put("post_register_redirect_uri", consentUri.toString());

        ShellUtils.appendQueryParams(uriBuilder, params);

        return uriBuilder.build();
    }

    /**
     * Returns an HS256 JWT whose kid header names the session token and whose signing key is that
     * token's UTF-8 bytes; sessionToken must be non-null.
     */
    public String createRegistrationToken(String sessionTokenKid,
            String sessionToken, String nickname) {
        String serialized;
        try {
            JSONObject headers = new JSONObject();
            headers.put("alg", "HS256");
            headers.put("kid", sessionTokenKid);

            JSONObject claims = new JSONObject();
            claims.put("jti", this.session.nextRequestId());
            // packagename
            claims.put("iss", this.context.getAppIdentity().getPackageName());
            claims.put("aud",
                    this.session.getDataStore().getConnectOrigin());
            claims.put("sub", this.session.getClientId());
            claims.put("iat", this.context.getCurrentTimeSeconds());
            // Both null and empty nicknames leave the claim out entirely.
            if (nickname != null && !(nickname.length() == 0)) {
                claims.put("nickname", nickname);
            }

            byte[] key = sessionToken.getBytes(ShellUtils.utf8);
            JWT jwt = new JWT(headers, claims);
            serialized = jwt.sign(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (JWT.FormatException e) {
            throw new RuntimeException(e);
        }

        return serialized;
    }

    public void openRegistrationPage(final Activity activity,
            String sessionTokenKid, String sessionToken, ConsentParams consentParams,
            final AuthorizationCallback callback) {
        if (activity.isFinishing()) {
            AppLogger.error("EasyRegistrationRequester", //$NON-NLS-1$
                    "Failed to open url because activity is finishing"); //$NON-NLS-1$
            callback.onError(new IllegalStateException(
                    "Activity is finishing")); //$NON-NLS-1$
            return;
        }
        // nickname is read from the consent params and stays in them, so it is sent both as a
        // token claim and in the consent URI query.
        String nickname = consentParams.getParams().get("nickname");
        String registerToken = createRegistrationToken(sessionTokenKid,
                sessionToken, nickname);

        Uri consentUrl = buildConsentUri(consentParams);
        Uri registrationUrl = buildRegistrationUri(consentUrl, registerToken);
        // registrationUrl becomes redirect_uri and consentUrl becomes
        // redirect_uri_when_exists_session; since the registration URI itself redirects to
        // consentUrl afterwards, both targets lead on to the same consent page.
        Uri redirectTo = buildAuthorizationUri(registrationUrl, consentUrl);

        // Subscribed before the browser opens, with the same cancel and error handling as
        // openConsentPage.
        this.context
                .getCallbackIntentReceiver()
                .subscribe2(
                        "/authorization_response_callback",
                        new CallbackListener() {

                            @Override
                            public void onCancel() {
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

                                // An error key in the query wins over any code or tokens also
                                // returned.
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

        // the query carries the registration token, so it is left out of the log
        AppLogger.verbose(
                "EasyRegistrationRequester", "launching external browser: " + redirectTo.buildUpon().clearQuery().build()); //$NON-NLS-1$ //$NON-NLS-2$
        this.context.openInBrowser(activity, redirectTo);
    }
}
