package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.Date;
import java.util.Locale;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Client which supports OAuth and JsonRpc.
 *
 */
public class JsonRpcHttpClient extends HttpClient {
    private int oauthVersion;
    private String accessToken;
    private boolean authEnabled = true;

    /**
     * Constructs a new instance of the client with the corresponding oauthVersion.
     * @param oauthVersion OAuth version (ex. 1 or 2)
     */
    public JsonRpcHttpClient(int oauthVersion) {
    	this.oauthVersion = oauthVersion;

    }

    /**
     * Constructs a new instance of the client with the corresponding oauthVersion.
     * @param oauthVersion OAuth version (ex. 1 or 2)
     * @param token OAuth access token
     */
    public JsonRpcHttpClient(int oauthVersion, String token) {
    	this(oauthVersion);

    	// Only version 2 is accepted here. Any other version throws after the one-argument
    	// constructor has already run.
    	if (oauthVersion == 2){
	        setAccessToken(token);
	        setAuthEnabled(true);
    	} else {
    		throw new IllegalArgumentException("This constructor is for V2.");
    	}
    }

    private String getAccessToken(HttpRequest request) {
    	return accessToken;
    }

    /**
     * Returns authentication header to access OAuth controlled HTTP endpoint. This is used during
     * HTTP request procedure ({@link JsonRpcHttpClient#execute(HttpRequest, ResponseHandler)}).
     * @param request Target HTTP request
     * @return Header string for the OAuth
     */
    public String buildAuthHeader(HttpRequest request) {
        // Only version 2 yields a header. Other versions throw a RuntimeException out of execute
        // before anything is sent.
        if (oauthVersion == 2) {
        	return "Bearer " + getAccessToken(request);
        } else if (oauthVersion == 1) {
        	throw new RuntimeException("Not implemented.");
        } else {
            AppLogger.error("RalnevanHttpClient", "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
            oauthVersion = 1;
        	throw new RuntimeException("Not implemented.");
        }
    }

    /**
     * Sets OAuth access token.
     * @param accessToken OAuth access token
     */
    public void setAccessToken(String accessToken){
        this.accessToken = accessToken;
    }

    /**
     * Posts a JSON request according to JsonRpc protocol.
     * @param request Base HTTP request object (must not be null)
     * @param method Method name of the target service
     * @param params JSON object of parameters
     * @param handler Handler on success and failure
     */
    public void postJsonRpc(HttpRequest request, String method, JSONObject params, final JsonResponseHandler handler) {
    	JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
			json.put("method", method);
			// The id is the current time in whole seconds, so calls within the same second share
			// an id. For example, 1234567890999 ms gives "1234567890".
			json.put("id", Long.toString(new Date().getTime()/1000));
	        json.put("params", params);

	        request.addHeader("Content-type", "application/json; charset=utf-8");
	        request.setBody(json.toString());
	        request.setMethod("POST");
	        
	        AppLogger.verbose("RalnevanHttpClient", "requestBody - " + json.toString());

	        // This wrapper unwraps the JSON-RPC envelope before the caller's handler sees it. An
	        // object "result" is passed on alone, and a null "result" is passed as null. A
	        // non-object result, such as a number or array, passes the whole envelope. No "result"
	        // with "error" goes to handleErrorObject. Neither key gives code 0, "no result".
	        execute(request, new JsonResponseHandler() {
		        @Override
		        public void onUnexpectedObject(JSONObject response) {
		        	if (!response.has("result")) {
		        		if (response.has("error")) {
		        			AppLogger.debug("RalnevanHttpClient", "The request returns some error:" + response.optString("error"));
		        			handler.handleErrorObject(response);
		        			return;
		        		}
		        		handler.onRalnevanError(new RalnevanError(0, "no result"), null);
		        		return;
		        	}
		        	if (response.isNull("result")) {
		        		handler.onUnexpectedObject(null);
		        		return;
		        	}
		        	JSONObject result = response.optJSONObject("result");
		        	if (result != null) {
		        		handler.onUnexpectedObject(result);
		        		return;
		        	}
		        	handler.onUnexpectedObject(response);
		        }

		        @Override
		        public void onFinish() {
		        	// Base-class finish handling runs before the caller's.
		        	super.onFinish();
		        	handler.onFinish();
		        }

				@Override
				public void onRalnevanError(RalnevanError error, JSONObject response) {
					handler.onRalnevanError(error, response);
				}
	        });

		} catch (JSONException e) {
			handler.onRalnevanError(new RalnevanError(ErrorMap.BAD_REQUEST, e), null);
		}
    }

    @Override
    public void execute(HttpRequest request, ResponseHandler responseHandler) {
        // Both headers are added on every execute call that reaches the authenticated path.
        if (this.authEnabled) {
        	String authHeader = buildAuthHeader(request);
            request.addHeader("Authorization", authHeader);
            AppLogger.debug("RalnevanHttpClient", "Authorization Header set");
            String locale = Locale.getDefault().getLanguage();
            AppLogger.debug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " + locale);
            // Locale.getLanguage() returns an empty string when no language is set, so "en" is
            // sent instead.
            if (locale.length() == 0) {
                locale = "en";
                AppLogger.error("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
            }
            request.addHeader("Accept-Language", locale);
        } else {
        	throw new RuntimeException("Not implemented.");
        }
        super.execute(request, responseHandler);
    }

    public void setAuthEnabled(boolean b){
        this.authEnabled = b;
    }
}
