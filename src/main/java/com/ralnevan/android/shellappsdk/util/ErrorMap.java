/*
 * Enumerates error kinds, each with a numeric code and an English description, grouped by code
 * range: 109–112, HTTP statuses in the 400s, then 10001 upward in blocks of ten thousand by area
 * up to 90001. getDescription returns the constant's own text, and getCustomDescription appends
 * caller detail after a colon. getLocalizedDescription instead looks the code up in a static map
 * that only Init fills. Before Init runs it returns null.
 */
package com.ralnevan.android.shellappsdk.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;

/**
 * Error map for Ralnevan Error Codes
 */

public enum ErrorMap  {
	
    SERVER_DOWN(109, "Server Down"),
    UPGRADE_REQUIRED(110, "Upgrade Required"),
    USER_BANNED(111, "User Banned"),
    AGREEMENT_NEEDED(112, "Agreement Needed"),
    
    //HTTP error codes
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PERMISSION_DENIED(403, "Permission Denied"),
    RECORD_NOT_FOUND(404, "Record Not Found"),
    
    /**
     * These codes start at 10001, above the HTTP status range of the group before, so the two
     * groups cannot collide.
     */
    SERVER_ERROR(10001, "Server Error"),
    NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
    MISSING_DATA(10003, "Missing Data"),
    INVALID_DATA(10004, "Invalid Data"),
    UNKNOWN_ERROR(10005, "Unknown Error"),
    PARSE_ERROR (10006, "Parse Error"),
    NO_AUTH_TOKEN (10007, "No Auth Token"),
    NO_CONSUMER_KEY (10008, "No Consumer Key"),
    RALNEVAN_NOT_INITIALIZED (10009, "Ralnevan Is Not Initialized"),
    SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
    NO_ACTIVE_CAMPAIGNS (10011, "No active campaigns available"),
    ILLEGAL_STATE (10012, "Illegal state"),
    
    // Common API errors
    COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
    COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
    COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
    COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),
    
    // Analytics Error Codes
    ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
    ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
    ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
    ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
    ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),
    
    // Bank Error Codes	
	BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
	BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
	BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
	BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
	BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
    BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
    BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
    BANK_ERROR_INVALID_CREDENTIALS (40008, "Bank Error Invalid Credentials"),
    
    // DataStore Error Codes
    CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
    // Config Error Codes
    INVALID_CONFIGURATION(50002, "Invalid Configuration"),
    
    // User Interface Error Codes
    UI_ACTIVITY_ALREADY_SHOWING(60001, "UI Activity Already Showing"),
    USER_CANCELLED(60002, "User Cancelled"),
    
    // Login Register Service Error Codes
    LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
    LOGINREG_NAME_TAKEN(70002, "Name Taken"),
    LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
    FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
    FACEBOOK_ERROR(70005, "Facebook Error"),
    FACEBOOK_CANCEL(70006, "Facebook Cancel"),
    LOGINREG_ALREADY_IN_FLIGHT(70007, "Login already in progress"),
    
    // Miscellaneous
    LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
    GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),
    
    // Account Lock Error Codes
    TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later."),

    /**
     * The lone semicolon ends the constant list; the trailing comma before it is legal Java.
     */
    ;

    /**
     * Codes are distinct across all constants, so descriptionByCode holds exactly one entry per
     * constant.
     */
    private int code;
    private String description;
  
    /**
     * Suppresses the Android lint suggestion to use SparseArray for Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, String> descriptionByCode = new HashMap<Integer, String>();

    ErrorMap(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Example: SERVER_ERROR.getCustomDescription("timeout") returns "Server Error:timeout".
     */
    public String getCustomDescription(String description){
        return getDescription() + ":" + description;
    }
    
    /**
     * Returns null until Init has run; after that it returns the same text as getDescription,
     * because the map holds those same strings.
     */
    public String getLocalizedDescription () {
    	return descriptionByCode.get(code);
    }
    
    /**
     * Copies each constant's own description into the map by code; calling it again just
     * overwrites entries with the same values, and the Context is not read.
     */
    public static void Init(Context context) {
    	for (ErrorMap error : ErrorMap.values()) {
    		descriptionByCode.put(error.code, error.description);
    	}
    	
    }
    
}
