/*
 * Parses HTTP response bodies as JSON and sends every outcome it treats as a failure to the
 * abstract onRalnevanError. onSuccess parses with parseResponse, then uses isErrorResponse to
 * decide the result. Error objects become a RalnevanError built from either "error"/"error_msg" or
 * the "Error" object's "Code"/"Message". Other objects go to onUnexpectedObject and arrays go to
 * onUnexpectedArray; by default both report INVALID_DATA, so subclasses override them to accept
 * normal results. onFailureWithBody reports SERVER_ERROR when a body is present and
 * NETWORK_UNAVAILABLE when it is absent. handleErrorObject converts a JSON-RPC error object using
 * mapHttpStatus.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.util.IFinishableResponseHandler;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.net.HttpURLConnection;

import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler extends ResponseHandler {
    
    private Object handlerResponse;

    /**
     * Maps a JSON-RPC error code to an HTTP status code.
	 *
     * @param status error code from the response
     * @return Positive values are returned as they are, -32603 (internal error) maps to 500,
     * other negative values map to 400 and zero maps to 200.
     */
    private int mapHttpStatus(int status) {
        if (status > 0) {
            return status;
        } else if (status < 0) {
            if (status == -32603) {
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            } else {
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
        } else {
        	return HttpURLConnection.HTTP_OK;
        }
    }

    @Override
    public void onSuccess(String responseString) {
        // The superclass handler runs before the body is parsed.
        super.onSuccess(responseString);
        AppLogger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");
        // handle the content and translate into JSONObject
        try {
            Object responseJson = parseResponse(responseString);
            if (responseJson instanceof JSONObject) {
                JSONObject json = (JSONObject) responseJson;
                // The decision depends only on the keys that isErrorResponse checks. For example,
                // {"success":true,"error":5} counts as no error and goes to onUnexpectedObject.
                if (isErrorResponse(json)) {
                    RalnevanError error = null;
                    if (json.has("error")){
                        // Missing or unconvertible values make getInt or getString throw
                        // JSONException, which the catch below turns into SERVER_ERROR. For
                        // example, {"success":false,"error":5,"error_msg":"x"} yields
                        // RalnevanError(5, "x").
                        int code = json.getInt("error");
                        String msg = json.getString("error_msg");
                        error = new RalnevanError(code, msg);
                    }
                    else if (json.has("Error")) {
                        JSONObject errorInfo = json.getJSONObject("Error");
                        // Code is read as a string and parsed, so "Code":"1001" becomes 1001.
                        int code = Integer.parseInt(errorInfo.getString("Code"));
                        String msg = errorInfo.getString("Message");
                        error = new RalnevanError(code, msg);
                    }
                    else {
                        // Reached when the body is flagged as an error without either error key,
                        // as with {"success":false}. The code is then 0 and the message is the
                        // whole body.
                        onRalnevanError(new RalnevanError(0, json.toString()),json);
                        return;
                    }
                    onRalnevanError(error,json);
                }else{
                    onUnexpectedObject(json);
                }
            } else if (responseJson instanceof JSONArray) {
                onUnexpectedArray((JSONArray)responseJson);
            } else {
                // Plain text, a number or a boolean is reported like a body that does not parse.
                throw new JSONException("Not a JSON object or array");
            }
        } catch (JSONException e) {
            AppLogger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseString);
            // An empty object is passed instead of null, so implementations can read the json
            // argument without a null check on this path.
            onRalnevanError(new RalnevanError(ErrorMap.SERVER_ERROR,e), new JSONObject());
        }
    }

    @Override
    public void onFailureWithBody(Throwable e, String responseBody) {
        super.onFailureWithBody(e, responseBody);
        AppLogger.warn("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + responseBody, e);

        // try to handle Json Parsing
        RalnevanError error;
        JSONObject json;
        // A body means the server answered, so the error is SERVER_ERROR. No body is treated as
        // the network being unavailable.
        if (responseBody != null) {
            try {
                Object fetchedResponse = parseResponse(responseBody);
                // Both branches use SERVER_ERROR; only a parsed object is passed on, so
                // implementations can inspect the server's error details.
                if (fetchedResponse instanceof JSONObject) {
                    json = (JSONObject) fetchedResponse;
                    error = new RalnevanError(ErrorMap.SERVER_ERROR);
                } else {
                    error = new RalnevanError(ErrorMap.SERVER_ERROR);
                    json = new JSONObject();
                }
            } catch (JSONException parseException) {
                AppLogger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseBody);
                error = new RalnevanError(ErrorMap.SERVER_ERROR, parseException);
                json = new JSONObject();
            }
        } else {
            error = new RalnevanError(ErrorMap.NETWORK_UNAVAILABLE, e);
            json = new JSONObject();
        }
        
        onRalnevanError(error, json);
    }

    protected Object parseResponse(String responseBody) throws JSONException {
        try {
            // this will parse a JSON object or a JSON array
            return new JSONTokener(responseBody).nextValue();
        } catch (NullPointerException ex) {
            throw new JSONException("Failed to parse JSON: " + responseBody);
        }
    }

    @Override
    public void onFinish() {
        if (handlerResponse instanceof IFinishableResponseHandler) {
            ((IFinishableResponseHandler) handlerResponse).onFinish();
        }
    }

    /**
     * Returns whether the response object signals an error.
     */
    private boolean isErrorResponse(JSONObject json) {
        try {
            // "success" takes precedence over "error". A non-boolean "error" such as {"error":5}
            // makes getBoolean throw, so the body counts as no error.
            if (json.has("success")){
                return !json.getBoolean("success");
            } else if (json.has("error")){
                return json.getBoolean("error");
            } else if (json.has("Error")) {
                // The mere presence of "Error" marks an error, whatever its value.
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    public void onUnexpectedArray(JSONArray response){
        AppLogger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
            // The array is wrapped under the key "array" because onRalnevanError takes a
            // JSONObject. If the put fails, an empty object is passed instead.
            onRalnevanError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")),
                    (new JSONObject()).put("array", response));
        } catch (JSONException e) {
            onRalnevanError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject());
        }
    }

    public void onUnexpectedObject(JSONObject responseObject) {
        AppLogger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        // This default treats every non-error object as invalid data; subclasses override it to
        // receive real results.
        onRalnevanError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), responseObject);
    }

    /**
     * The json argument can be a parsed body, an empty object, or null (as passed by
     * handleErrorObject).
     */
    public abstract void onRalnevanError(RalnevanError error, JSONObject json);

    /**
     * Reports the "error" object of a JSON-RPC response as a RalnevanError.
     * @param json response object
     */
    public void handleErrorObject(JSONObject json) {
        // A null response is only logged and onRalnevanError is not called, so the caller receives
        // no error callback for it.
        if (json == null) {
            AppLogger.debug("RalnevanJsonHttpResponseHandler", "response is null");
            return;
        }
        String errorMessage = null;
        int code = 0;
        JSONObject errorJson = json.optJSONObject("error");
        // Without an "error" object the code stays 0 and the message null. With one, the code is
        // mapped: {"code":-32601,"message":"m"} gives RalnevanError(400, "m").
        if (errorJson != null) {
        	code = errorJson.optInt("code");
            errorMessage = errorJson.optString("message");
            code = mapHttpStatus(code);
        }
        // Passes null as json, unlike the onSuccess paths, which always supply an object.
        onRalnevanError(new RalnevanError(code, errorMessage), null);
    }
}
