/*
 * Plain error value carrying an integer code, a description and an optional cause. Codes come
 * directly from callers or from an ErrorMap entry. They can also come from the two factories:
 * fromApiError maps OAuth error strings and fromThrowable maps exception types, and both default
 * to GENERIC_ERROR (500). toString renders the error as "code:description".
 */
package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;

public class RalnevanError {
    /**
     * Codes below 1000 follow HTTP status numbers; the 100xx values are SDK-specific.
     */
    public static final int ILLEGAL_STATE = 10012;
    
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int PERMISSION_DENIED = 403;
    public static final int NOT_FOUND = 404;
    
    public static final int NETWORK_UNAVAILABLE = 10002;
    public static final int GENERIC_ERROR = 500;
    public static final int INVALID_DATA    = 10004;
    public static final int SERVER_UNEXPECTED_RESPONSE = 10010;

    private Throwable cause;
    private int code;
    private String description;

    // Allow empty error object
    public RalnevanError () {
    }
    
    public RalnevanError (int code, String description) {
        this(code, description, null);
    }
    
    public RalnevanError (int code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.cause = cause;
    }
    
    public RalnevanError (ErrorMap error) {
        this.code = error.getCode();
        this.description = error.getDescription();
    }
    
    public RalnevanError (ErrorMap error, Throwable cause) {
        this.code = error.getCode();
        this.description = error.getDescription();
        this.cause = cause;
    }
    
    public static RalnevanError fromApiError (OAuthError error) {
        int codeValue = GENERIC_ERROR;

        // Evaluate the error map for the error code
        if ("invalid_request".equals(error.getError())) {
            // Only two OAuth error strings get a specific code; any other value, including null,
            // keeps GENERIC_ERROR.
            codeValue = ErrorMap.BAD_REQUEST.getCode();
        } else if ("system_error".equals(error.getError())) {
            codeValue = ErrorMap.SERVER_ERROR.getCode();
        }
        
        // Return a new ralnevan error object
        String description = error.getError() + ":" + error.getErrorDescription();
        // The description keeps the raw OAuth fields: error "invalid_request" with description
        // "missing id" becomes "invalid_request:missing id", and a null field prints as "null".
        return new RalnevanError(codeValue, description);
    }
    
    public static RalnevanError fromThrowable (Throwable t) {
        int codeValue = GENERIC_ERROR;

        // Evaluate the error map for the error code
        if (t instanceof IllegalArgumentException) {
            codeValue = ErrorMap.BAD_REQUEST.getCode();
        } else if (t instanceof IllegalStateException) {
            codeValue = ErrorMap.ILLEGAL_STATE.getCode();
        } else if (t instanceof JSONException) {
            codeValue = ErrorMap.INVALID_DATA.getCode();
        } else if (t instanceof HttpResponseException) {
            // For HTTP failures the status code becomes the error code as is, so a 404 response
            // yields the same value as NOT_FOUND.
            codeValue = ((HttpResponseException)t).getStatusCode();
        }
        
        // Return a new ralnevan error object
        return new RalnevanError(codeValue, t.toString(), t);
    }

    public Throwable getCause() {
        return this.cause;
    }

    public int getCode() {
        return this.code;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    @Override
    public String toString() {
        return Integer.toString(this.getCode()) + ":" + this.getDescription();
    }

}
