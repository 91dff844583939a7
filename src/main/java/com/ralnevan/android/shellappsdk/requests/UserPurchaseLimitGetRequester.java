/*
 * Fetches the current user's purchase limit. requestUserPurchaseLimit fills the user id into the
 * purchase limit API URL template and sends a GET through JsonRpcHttpClient with the session's
 * headers and cookie store. The reply is mapped to UserPurchaseLimit, which keeps only the
 * "is_temporary" flag. UserPurchaseLimitGetCallback gets onSuccess for a parsed body, onError for
 * an HTTP error whose JSON body has "error", and onFailure for everything else.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.network.JsonRpcHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPurchaseLimitGetRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public UserPurchaseLimitGetRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * String.replace swaps every "{user_id}" occurrence. For example, "/users/{user_id}/limit"
     * with id "42" becomes "/users/42/limit".
     */
    private static String replaceUserId(String url, String userId) {
        return url.replace("{user_id}", userId);
    }

    public void requestUserPurchaseLimit(final UserPurchaseLimitGetCallback callback) {
        // Without a user id the template cannot be filled, so the request is refused before any
        // network call.
        if (session.getUserId() == null) {
            callback.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }
        String api = replaceUserId(session.getDataStore().getUserPurchaseLimitApi(), session.getUserId());
        // The full API URL, path included, becomes the base URL, and no path suffix is set on the
        // request.
        final JsonRpcHttpClient client = new JsonRpcHttpClient(2, session.getSessionId());
        client.setCookieStore(context.getHttpUtil());
        client.setBaseUrl(api);

        final HttpRequest httpRequest = ShellUtils.buildRequestHeaders(session, client);
        httpRequest.setMethod("GET");

        AppLogger.verbose("UserPurchaseLimitGetRequester", "requesting: " + api);
        client.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                AppLogger.verbose("UserPurchaseLimitGetRequester", "received: " + data);
                try {
                    // A body that is not a JSON object, or a JSONException while reading
                    // "is_temporary", goes to onFailure instead of onSuccess.
                    JSONObject jsonObject = new JSONObject(data);
                    UserPurchaseLimit limit = UserPurchaseLimit.fromJson(context, jsonObject);
                    callback.onSuccess(limit);
                }
                catch (JSONException e) {
                    callback.onFailure(e);
                    return;
                }
            }

            @Override
            public void onFailureWithBody(Throwable error, String content) {
                super.onFailureWithBody(error, content);
                // A missing "error" key is thrown as a JSONException so it shares the
                // parse-failure catch. Both cases fall through to onFailure with the original HTTP
                // error, not the JSONException.
                if (error instanceof HttpResponseException) {
                    AppLogger.verbose("UserPurchaseLimitGetRequester", "received error: " + error + ", statusCode=" + ((HttpResponseException) error).getStatusCode());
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
    // Result types
    //
    public static class UserPurchaseLimit {

        private boolean temporary;

        private UserPurchaseLimit(boolean temporary) {
            this.temporary = temporary;
        }

        /**
         * Reads only "is_temporary" through JsonBooleans; every other field of the reply is
         * ignored.
         */
        public static UserPurchaseLimit fromJson(RalnevanContext context, JSONObject jsonObject) throws JSONException {
            boolean temporary = JsonBooleans.getBoolean(jsonObject, "is_temporary");
            return new UserPurchaseLimit(temporary);
        }

        public boolean isTemporary() {
            return temporary;
        }
    }

    /**
     * onError is used only for an HTTP error with a JSON body that has "error". Missing user ids,
     * parse errors and other failures go to onFailure.
     */
    public interface UserPurchaseLimitGetCallback {
        public abstract void onSuccess(UserPurchaseLimit limit);
        public abstract void onFailure(Throwable error);
        public abstract void onError(OAuthError error);
    }

}
