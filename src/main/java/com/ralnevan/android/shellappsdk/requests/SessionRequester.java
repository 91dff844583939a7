/*
 * Exchanges a signed JWT for a session. SignedJwt builds an HS256 token whose claims name the app,
 * connect origin, client, issue time and login hint. requestSession POSTs that token as the body
 * to the session endpoint. The response body must be a JWT signed with the same secret.
 * SessionInfo.fromJwt verifies that signature before reading the session URL, cookies, session
 * state and subject from its claims. An HTTP failure with a JSON body becomes an OAuthError, while
 * parse, verification and other failures reach onError.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpDateParser;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

public class SessionRequester {

    public static class SignedJwt {
        String token;
        String secret;

        /**
         * jti comes from session.nextRequestId, so each token gets its own id, and iat is the
         * context clock in seconds. JSON and signing errors are rethrown unchecked, so the
         * constructor declares no exceptions.
         */
        public SignedJwt(RalnevanContext context,
                         RalnevanSession session,
                         String keyId,
                         String secret,
                         String loginHint) {
            this.secret = secret;
            try {
                // prepare header
                JSONObject header = new JSONObject();
                header.put("alg", "HS256");
                header.put("kid", keyId);
                // prepare claim
                JSONObject claim = new JSONObject();

                claim.put("jti", session.nextRequestId());
                claim.put("iss", context.getAppIdentity().getPackageName());
                claim.put("aud", session.getDataStore().getConnectOrigin());
                claim.put("sub", session.getClientId());
                claim.put("iat", context.getCurrentTimeSeconds());
                claim.put("login_hint", loginHint);
                // The secret is encoded as UTF-8 both here and in fromJwt, so one secret string
                // signs the request and verifies the response.
                byte[] secretBytes = secret.getBytes(ShellUtils.utf8);
                token = new JWT(header, claim).sign(secretBytes);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } catch (JWT.FormatException e) {
                throw new RuntimeException(e);
            }
        }

        public String getToken() {
            return token;
        }

        public String getSecret() {
            return secret;
        }
    }

    public static class SessionInfo {
        private String url;
        private List<HttpCookie> cookies;
        private String sessionState;
        private String sub;

        private SessionInfo(String url, List<HttpCookie> cookies, String sessionState, String sub) {
            this.url = url;
            this.cookies = cookies;
            this.sessionState = sessionState;
            this.sub = sub;
        }

        /**
         * A failed signature check throws FormatException, so unverified claims are never parsed.
         */
        public static SessionInfo fromJwt(RalnevanContext context, String jwt, String secret)
                throws JWT.FormatException, JSONException {

            byte[] secretBytes = secret.getBytes(ShellUtils.utf8);
            JWT parsedJwt = JWT.parse(jwt);
            if (!parsedJwt.verify(secretBytes)) {
                throw new JWT.FormatException("failed to verify jwt");
            }
            return fromJson(context, parsedJwt.getClaimsSet());
        }

        /**
         * Requires session.url, session.cookies, session.session_state and a top-level sub; a
         * missing one throws JSONException. An empty cookies array gives an empty list.
         */
        private static SessionInfo fromJson(RalnevanContext context, JSONObject json)
                throws JSONException {
            JSONObject sessionJson = json.getJSONObject("session");
            String url = sessionJson.getString("url");
            JSONArray cookies = sessionJson.getJSONArray("cookies");
            int cookieCount = cookies.length();
            List<HttpCookie> parsedCookies = new ArrayList<HttpCookie>(cookieCount);
            for (int i = 0; i < cookieCount; i++) {
                parsedCookies.add(
                        parseCookie(context, cookies.getJSONObject(i), url));
            }
            String sessionState = sessionJson.getString("session_state");
            String sub = json.getString("sub");
            return new SessionInfo(url, parsedCookies, sessionState, sub);
        }

        /**
         * "name" and "value" are required. The other fields are optional, with defaults of null,
         * -1 or false.
         */
        private static HttpCookie parseCookie(RalnevanContext context, JSONObject cookieJson, String requestUrl)
                throws JSONException {
            String name = cookieJson.getString("name");
            String value = cookieJson.getString("value");
            String expires = cookieJson.optString("expires", null);
            long maxAge = cookieJson.optLong("maxAge", -1);
            String domain = cookieJson.optString("domain", null);
            String path = cookieJson.optString("path", null);
            boolean secure = JsonBooleans.optBoolean(cookieJson, "secure", false);

            HttpCookie cookie = new HttpCookie(name, value);
            // Converts an absolute expiry into a relative max age in whole seconds. For example,
            // an expiry 90.5 s ahead gives 90. A past date leaves HttpCookie's default max age.
            if (expires != null) {
                Date expiresDate = HttpDateParser.parseDate(
                        expires, new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" });
                long expiresMillis = expiresDate.getTime() - System.currentTimeMillis();
                if (expiresMillis >= 0) {
                    cookie.setMaxAge(expiresMillis / 1000);
                }
            }
            // Applied after the expiry, so an explicit maxAge wins when both are present.
            if (maxAge >= 0) {
                cookie.setMaxAge(maxAge);
            }
            if (domain != null) {
                // Adds a leading dot, for example "example.com" becomes ".example.com".
                if (!domain.startsWith(".")) {
                    domain = "." + domain;
                }
                cookie.setDomain(domain);
            } else {
                // Without a domain, the cookie is bound to the host of the session URL passed in
                // from the claims.
                Uri parsedRequestUri = Uri.parse(requestUrl);
                String requestDomain = parsedRequestUri.getHost();
                cookie.setDomain(requestDomain);
            }
            if (path != null) {
                cookie.setPath(path);
            } else {
                // With no path given, the cookie applies to the whole site.
                cookie.setPath("/");
            }
            cookie.setSecure(secure);
            cookie.setVersion(0);
            return cookie;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns a read-only view of the parsed list.
         */
        public List<HttpCookie> getCookies() {
            return Collections.unmodifiableList(cookies);
        }

        public String getSessionState() {
            return sessionState;
        }

        public String getSub() {
            return sub;
        }
    }

    public interface SessionCallback {
        void onSuccess(SessionInfo sessionInfo);
        void onOAuthError(OAuthError oAuthError);
        void onError(Throwable e);
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public SessionRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * The same SignedJwt supplies both the request body and the secret used to verify the
     * response. The callback is invoked asynchronously.
     */
    public void requestSession(final SignedJwt signedJwt, final SessionCallback callback) {
        String jwt = signedJwt.getToken();
        Uri url = Uri.parse(session.getDataStore().getSessionApi());
        HttpClient client = new HttpClient();
        client.setCookieStore(context.getHttpUtil());
        // The client gets only the endpoint's origin, and the endpoint's path is added back as the
        // request's path suffix.
        client.setBaseUrl(ShellUtils.getOrigin(url));
        HttpRequest request = ShellUtils.buildRequestHeaders(session, client);
        request.setPathSuffix(url.getPath());
        request.setMethod("POST");
        request.setBody(jwt);

        AppLogger.verbose("SessionRequester",
                "requesting: " + client.getBaseUrl() + request.getPathSuffix());

        client.execute(request, new ResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // the response carries session cookies, so its content is not logged
                AppLogger.verbose("SessionRequester", "received session response");
                try {
                    // The body must be a compact JWT that verifies with the secret used to sign
                    // the request.
                    SessionInfo sessionInfo = SessionInfo.fromJwt(
                            context, content, signedJwt.getSecret());
                    callback.onSuccess(sessionInfo);
                } catch (JWT.FormatException e) {
                    callback.onError(e);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailureWithResponse(Throwable error, String content, HttpRequest request) {
                super.onFailureWithResponse(error, content, request);
                // Only HTTP status failures are checked for a JSON error body. Other failures go
                // straight to onError.
                if (error instanceof HttpResponseException) {
                    AppLogger.verbose("SessionRequester",
                            "received error: " + error + ", statusCode="
                                    + ((HttpResponseException) error).getStatusCode());
                    try {
                        Map<String, String> errorParams =
                                ShellUtils.jsonToMap(new JSONObject(content));
                        OAuthError oAuthError = new OAuthError(errorParams);
                        callback.onOAuthError(oAuthError);
                        return;
                    } catch (JSONException e) {
                        // A body that is not a JSON object replaces the original error, so onError
                        // receives the JSONException.
                        error = e;
                    }
                }
                callback.onError(error);
            }
        });
    }
}
