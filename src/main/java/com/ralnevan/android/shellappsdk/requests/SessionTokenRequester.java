/*
 * Exchanges a client-signed JWT assertion for a session key. JwtAssertion builds an HS256 token
 * from client, app and session data and signs it with the client secret. requestSessionToken posts
 * that token to the session token API. On a successful reply, SessionToken.parse checks the
 * returned JWT against the same secret and reads a key id and key from its "jwk" claim. Results
 * reach the caller through SessionTokenCallback: onSuccess with the parsed key, onError for a JSON
 * error body on an HTTP error, and onFailure for everything else.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.ClientCredentials;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTokenRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public SessionTokenRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestSessionToken(JwtAssertion assertion, final SessionTokenCallback callback) {
        final String body = assertion.getToken();

        // The configured token API URL is split in two: its origin becomes the client's base URL
        // and its path becomes the request's path suffix, while the context's cookie store is
        // attached to the client.
        final Uri uri = Uri.parse(session.getDataStore().getSessionTokenApi());
        final HttpClient httpClient = new HttpClient();
        httpClient.setCookieStore(context.getHttpUtil());
        httpClient.setBaseUrl(ShellUtils.getOrigin(uri));
        final HttpRequest request = ShellUtils.buildRequestHeaders(session, httpClient);
        request.setPathSuffix(uri.getPath());
        request.setMethod("POST");
        // The body is the signed token string itself, with no JSON or form wrapping around it.
        request.setBody(body);

        // the signed assertion is not logged
        AppLogger.verbose("SessionTokenRequester", "requesting: " + httpClient.getBaseUrl() + request.getPathSuffix() + " with POST");
        httpClient.execute(request, new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    // the response carries the session key, so its content is not logged
                    AppLogger.verbose("SessionTokenRequester", "received session token response");
                    try {
                        // The signature is checked before any claim is read, so a reply not signed
                        // with this client's secret ends in onFailure with a JWT.FormatException.
                        SessionToken token = SessionToken.parse(context, data);
                        callback.onSuccess(token);
                    }
                    catch (JWT.FormatException | JSONException ex) {
                        callback.onFailure(ex);
                    }
                }

                @Override
                public void onFailureWithBody(Throwable error, String content) {
                    super.onFailureWithBody(error, content);
                    // Only an HTTP status error can become an OAuthError, and any JSON object body
                    // is accepted, even one without an "error" key. If the body is not JSON, the
                    // JSONException replaces the original error, so onFailure receives the parse
                    // error rather than the HTTP error. Other errors go straight to onFailure.
                    if (error instanceof HttpResponseException) {
                        AppLogger.verbose("SessionTokenRequester", "received error: " + error + ", statusCode=" + ((HttpResponseException) error).getStatusCode());
                        try {
                            Map<String, String> params = ShellUtils.jsonToMap(new JSONObject(content));
                            OAuthError oauthError = new OAuthError(params);
                            callback.onError(oauthError);
                            return;
                        }
                        catch (JSONException ex) {
                            error = ex;
                        }
                    }
                    callback.onFailure(error);
                }
            });
    }

    /**
     * onSuccess receives a verified key and onError an OAuthError built from a JSON error body.
     * onFailure receives every other exception, including parse and signature failures.
     */
    public interface SessionTokenCallback {
        public abstract void onSuccess(SessionToken sessionToken);
        public abstract void onFailure(Throwable error);
        public abstract void onError(OAuthError error);
    }

    /**
     * Holds the signed assertion; the token is built once in the constructor and getToken returns
     * it unchanged.
     */
    public static class JwtAssertion {
        String token;

        /**
         * JSON and signing errors are rethrown unchecked, so construction either yields a signed
         * token or throws.
         */
        public JwtAssertion(RalnevanContext context, RalnevanSession session) {
            ClientCredentials credentials = context.getCredentials();
            try {
                JSONObject headerJson = new JSONObject();
                headerJson.put("alg", "HS256");
                headerJson.put("kid", credentials.getClientId());

                JSONObject claimsSetJson = new JSONObject();
                // "jti" comes from session.nextRequestId(), and "iat" is the context's current
                // time in seconds.
                claimsSetJson.put("jti", session.nextRequestId());
                claimsSetJson.put("iss", context.getAppIdentity().getPackageName());
                // "aud" is the connect origin from the data store, not the token API URL that the
                // assertion is posted to.
                claimsSetJson.put("aud", session.getDataStore().getConnectOrigin());
                claimsSetJson.put("sub", session.getClientId());
                claimsSetJson.put("iat", context.getCurrentTimeSeconds());

                // The secret is turned into bytes with ShellUtils.utf8, the same encoding
                // SessionToken.parse uses, so signing and verification work from the same key
                // bytes.
                byte[] clientSecret = credentials.getClientSecret().getBytes(ShellUtils.utf8);
                token = new JWT(headerJson, claimsSetJson).sign(clientSecret);
            }
            catch (JSONException ex) { throw new RuntimeException(ex); }
            catch (JWT.FormatException ex) { throw new RuntimeException(ex); }
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Key id and key pair; the constructor is private, so parse is the only way to create one.
     */
    public static class SessionToken {
        private String keyId;
        private String key;

        private SessionToken(String keyId, String key) {
            this.keyId = keyId;
            this.key = key;
        }

        public static SessionToken parse(RalnevanContext context, String token) throws JWT.FormatException, JSONException {
            ClientCredentials credentials = context.getCredentials();
            byte[] clientSecret = credentials.getClientSecret().getBytes(ShellUtils.utf8);
            JWT jwt = JWT.parse(token);
            if (!jwt.verify(clientSecret)) throw new JWT.FormatException("failed to verify jwt");
            JSONObject claimsSetJson = jwt.getClaimsSet();
            // The claims must hold a "jwk" object with string members "kid" and "k". A missing
            // member throws JSONException, which requestSessionToken reports through onFailure.
            JSONObject tokenKeyJson = claimsSetJson.getJSONObject("jwk");
            String keyId = tokenKeyJson.getString("kid");
            String key = tokenKeyJson.getString("k");
            return new SessionToken(keyId, key);
        }

        public String getKeyId() {
            return keyId;
        }

        public String getKey() {
            return key;
        }
    }
}
