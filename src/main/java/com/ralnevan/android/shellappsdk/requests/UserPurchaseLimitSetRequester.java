/*
 * Sets the user's purchase limit level. setUserPurchaseLimit fills the user id into the same URL
 * template used for reading the limit. It POSTs the JSON body from UserPurchaseLimitSetRequest
 * with the session's headers and cookie store. A success carries no data, and an HTTP error
 * becomes an OAuthError only when its JSON body has "error".
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitLevel;
import com.ralnevan.android.shellappsdk.network.JsonRpcHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPurchaseLimitSetRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public UserPurchaseLimitSetRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    private static String replaceUserId(String url, String userId) {
        return url.replace("{user_id}", userId);
    }

    /**
     * Without a user id the URL template cannot be filled, so the call fails before any network
     * call.
     */
    public void setUserPurchaseLimit(UserPurchaseLimitSetRequest request, final UserPurchaseLimitSetCallback callback) {
        if (session.getUserId() == null) {
            callback.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }
        // The URL is the same as in the get requester, so only the method, POST here, tells the
        // server this is an update.
        String api = replaceUserId(session.getDataStore().getUserPurchaseLimitApi(), session.getUserId());
        final JsonRpcHttpClient client = new JsonRpcHttpClient(2, session.getSessionId());
        client.setCookieStore(context.getHttpUtil());
        client.setBaseUrl(api);

        final HttpRequest httpRequest = ShellUtils.buildRequestHeaders(session, client);
        httpRequest.setMethod("POST");
        JSONObject jsonObject = request.getBody();
        // The body is the request's JSON object as text, sent with an explicit JSON content type.
        httpRequest.addHeader("Content-type", "application/json; charset=utf-8");
        httpRequest.setBody(jsonObject.toString());

        AppLogger.verbose("UserPurchaseLimitSetRequester", "requesting: " + api);
        client.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                AppLogger.verbose("UserPurchaseLimitSetRequester", "received: " + data);
                // Any reply delivered to onSuccess counts as success; its body is logged but never
                // parsed.
                callback.onSuccess();
            }

            @Override
            public void onFailureWithBody(Throwable error, String content) {
                super.onFailureWithBody(error, content);
                // A missing "error" key is thrown as a JSONException so it shares the
                // parse-failure catch. Both cases reach onFailure with the original HTTP error.
                if (error instanceof HttpResponseException) {
                    AppLogger.verbose("UserPurchaseLimitSetRequester", "received error: " + error + ", statusCode=" + ((HttpResponseException) error).getStatusCode());
                    try {
                        Map<String, String> params = ShellUtils.jsonToMap(new JSONObject(content));
                        if (!params.containsKey("error")) {
                            throw new JSONException("error key is missing");
                        }
                        OAuthError oauthError = new OAuthError(params);
                        callback.onError(oauthError);
                        return;
                    } catch (JSONException e) {
                    }
                }
                callback.onFailure(error);
            }
        });
    }

    //
    // Request types
    //
    public static class UserPurchaseLimitSetRequest {

        /**
         * The body is filled once in the constructor. For example, a level whose getValue returns
         * 3 gives {"level":3}. getBody returns this same object, so edits made before the call are
         * sent.
         */
        private JSONObject body = new JSONObject();

        public UserPurchaseLimitSetRequest(RalnevanContext context, RalnevanSession session, UserPurchaseLimitLevel level) throws JSONException {
            body.put("level", level.getValue());
        }

        public JSONObject getBody() {
            return body;
        }
    }

    /**
     * onSuccess takes no arguments because the reply body is not read.
     */
    public interface UserPurchaseLimitSetCallback {
        public abstract void onSuccess();
        public abstract void onFailure(Throwable error);
        public abstract void onError(OAuthError error);
    }

}
