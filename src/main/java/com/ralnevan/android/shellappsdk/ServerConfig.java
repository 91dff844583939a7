/*
 * Holds server endpoint URLs and the tracking cookie key, filled from a JSON configuration by
 * loadFromJson. That method reads two top-level objects, endpoint_urls and cookie_configs, and
 * hands them to private loaders. The loaders copy each string into a field through its setter.
 * Every field starts as an empty string, and a missing object or key is logged rather than treated
 * as an error. isProductionStage and getWidgetEndpoint derive their answers from loaded values, so
 * they give meaningful results only after loadFromJson has run.
 */
package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerConfig {
    /**
     * Fields start as "" so getters return an empty string, not null, before any configuration is
     * loaded.
     */
    private String ralnevanOrigin = "";
    private String connectOrigin = "";
    private String sessionTokenApi = "";
    private String sessionApi = "";
    private String authorizeApi = "";
    private String uninstallApi = "";
    private String logoutApi = "";
    private String userUpgradeApi = "";
    private String fireInstallApi = "";
    private String userPurchaseLimitApi = "";
    private String widgetOrigin = "";
    private String sessionCheckApi = "";
    private String clientUpdatesApi = "";
    private String easyRegistrationApi = "";
    /**
     * Keyed by the names inside the widget JSON object; setWidgetEndpoints replaces the whole map
     * rather than merging into it.
     */
    private Map<String, String> widgetEndpoints = new HashMap<String, String>();
    private String chooseProductUrl = "";
    private String jsonrpcUrl = "";
    private String apiV2Origin = "";
    private String currencyOrigin = "";
    private String trackingCookieKey = "";
    private String productUrl = "";
    private String beginPurchaseUrl = "";
    private String purchaseUrl = "";
    private String termUrl = "";
    private String tokushouhouUrl = "";
    private String notesUrl = "";
    private String faqUrl = "";

    /**
     * Turns an absent key into "" after logging it, so each loader can call a setter
     * unconditionally; optString also converts a present number or boolean to its text, so 42 is
     * read as "42".
     */
    private static String getJsonString(
            JSONObject jsonObject, String name) {
        String val = jsonObject.optString(name, null);
        
        // Only an absent key falls back; a key present with an empty value passes through without
        // a log entry.
        if (val == null) {
            String message = "getJsonString: missing JSON value for name: " + name;
            AppLogger.error("ServerConfig", message);
            val = "";
        }
        
        return val;
    }
    
    /**
     * Each of the five sections is optional and handled independently. A missing section is logged
     * and its fields keep whatever values they already had, while a present section with a missing
     * key overwrites that field with "". Loading a second config therefore clears keys absent from
     * it, but not whole absent sections.
     */
    private void loadEndpointUrls(JSONObject jsonObject) {
        JSONObject connect = jsonObject.optJSONObject("connect");
        if (connect != null) {
            // Endpoint origin URLs and APIs
            this.setConnectOrigin(getJsonString(connect, "origin"));
            this.setSessionTokenApi(getJsonString(connect, "session_token_api"));
            this.setSessionApi(getJsonString(connect, "session_api"));
            // JSON key names differ from the field names here: authorize, uninstall, logout,
            // user_upgrade and session_check carry no _api suffix.
            this.setAuthorizeApi(getJsonString(connect, "authorize"));
            this.setUninstallApi(getJsonString(connect, "uninstall"));
            this.setLogoutApi(getJsonString(connect, "logout"));
            this.setUserUpgradeApi(getJsonString(connect, "user_upgrade"));
            this.setFireInstallApi(getJsonString(connect, "fire_install_api"));
            this.setUserPurchaseLimitApi(getJsonString(connect, "user_purchase_limit_api"));
            this.setClientUpdatesApi(getJsonString(connect, "client_updates_api"));
            this.setSessionCheckApi(getJsonString(connect, "session_check"));
            this.setEasyRegistrationApi(getJsonString(connect, "easy_registration"));
        } else {
            String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: connect";
            AppLogger.error("ServerConfig", message);
        }
        
        JSONObject widget = jsonObject.optJSONObject("widget");
        if (widget != null) {
            // Widget configs and endpoints
            this.setWidgetOrigin(getJsonString(widget, "origin"));
            // The endpoint map is built from the same widget object that origin and choose_product
            // are read from; getWidgetEndpoint looks services up in this map.
            this.setWidgetEndpoints(ShellUtils.jsonToMap(widget));
            this.setChooseProductUrl(getJsonString(widget, "choose_product"));
        } else {
            String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: widget";
            AppLogger.error("ServerConfig", message);
        }

        // API configs and endpoints
        JSONObject api = jsonObject.optJSONObject("api");
        if (api != null) {
            // v2 sits one level deeper than the other sections, and a missing v2 and a missing api
            // are logged separately.
            JSONObject v2 = api.optJSONObject("v2");
            if (v2 != null) {
                this.setApiV2Origin(getJsonString(v2, "origin"));
                this.setJsonrpcUrl(getJsonString(v2, "jsonrpc"));
            } else {
                String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: v2";
                AppLogger.error("ServerConfig", message);
            }
        } else {
            String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: api";
            AppLogger.error("ServerConfig", message);
        }

        // Currency configs and endpoints
        JSONObject currency = jsonObject.optJSONObject("currency");
        if (currency != null) {
            this.setCurrencyOrigin(getJsonString(currency, "origin"));
            this.setProductUrl(getJsonString(currency, "product"));
            this.setBeginPurchaseUrl(getJsonString(currency, "begin_purchase"));
            this.setPurchaseUrl(getJsonString(currency, "purchase"));
        } else {
            String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: currency";
            AppLogger.error("ServerConfig", message);
        }

        // Ralnevan site URLs
        final JSONObject ralnevan = jsonObject.optJSONObject("ralnevan");
        if (ralnevan != null) {
            this.setRalnevanOrigin(getJsonString(ralnevan, "origin"));
            this.setTermUrl(getJsonString(ralnevan, "term"));
            this.setTokushouhouUrl(getJsonString(ralnevan, "tokushouhou"));
            this.setNotesUrl(getJsonString(ralnevan, "notes"));
            this.setFaqUrl(getJsonString(ralnevan, "faq"));
        } else {
            String message = "setEndpointUrlsFromJSONObject: missing JSON value for name: ralnevan";
            AppLogger.error("ServerConfig", message);
        }
        
        
    }
    
    /**
     * Receives the cookie_configs object, not the top-level JSON; a missing tracking_cookie_key
     * sets the key to "", which makes isProductionStage report false.
     */
    private void loadCookieConfigs(JSONObject jsonObject) {

        // Tracking cookie key
        String cookie = getJsonString(jsonObject, "tracking_cookie_key");
        this.setTrackingCookieKey(cookie);
    }
    
    /**
     * isProductionStage reads this value, so changing it changes the reported stage.
     */
    public void setTrackingCookieKey(String val) {
        this.trackingCookieKey = val;
    }
    
    public String getConnectOrigin() {
        return this.connectOrigin;
    }
    
    public void setConnectOrigin(String val) {
        this.connectOrigin = val;
    }
    
    /**
     * The map is kept by reference, not copied; a null map makes getWidgetEndpoint throw
     * NullPointerException.
     */
    public void setWidgetEndpoints(Map<String, String> widgetEndpoints) {
        this.widgetEndpoints = widgetEndpoints;
    }
    
    /**
     * Expects the whole configuration object; the two sections are loaded in turn, and a missing
     * one is logged without stopping the other.
     */
    public void loadFromJson(JSONObject jsonObject) {
        JSONObject endpointUrls = jsonObject.optJSONObject("endpoint_urls");
        // endpoint_urls holds the connect, widget, api, currency and ralnevan sections.
        if (endpointUrls != null) {
            this.loadEndpointUrls(endpointUrls);
        } else {
            String message = "setFromJSONObject: missing JSON value for name: endpoint_urls";
            AppLogger.error("ServerConfig", message);
        }
        
        JSONObject cookieConfigs = jsonObject.optJSONObject("cookie_configs");
        if (cookieConfigs != null) {
            this.loadCookieConfigs(cookieConfigs);
        } else {
            String message = "setFromJSONObject: missing JSON value for name: cookie_configs";
            AppLogger.error("ServerConfig", message);
        }
        
    }
    
    public String getWidgetOrigin() {
        return this.widgetOrigin;
    }
    
    public void setWidgetOrigin(String val) {
        this.widgetOrigin = val;
    }

    public String getSessionTokenApi() {
        return this.sessionTokenApi;
    }
    
    public void setSessionTokenApi(String val) {
        this.sessionTokenApi = val;
    }

    public String getSessionApi() {
        return this.sessionApi;
    }
    
    public void setSessionApi(String val) {
        this.sessionApi = val;
    }

    public String getAuthorizeApi() {
        return this.authorizeApi;
    }
    
    public void setAuthorizeApi(String val) {
        this.authorizeApi = val;
    }

    public String getUninstallApi() {
        return this.uninstallApi;
    }
    
    public void setUninstallApi(String val) {
        this.uninstallApi = val;
    }

    public String getLogoutApi() {
        return this.logoutApi;
    }
    
    public void setLogoutApi(String val) {
        this.logoutApi = val;
    }

    public String getUserUpgradeApi() {
        return this.userUpgradeApi;
    }
    
    public void setUserUpgradeApi(String val) {
        this.userUpgradeApi = val;
    }

    public String getFireInstallApi() {
        return this.fireInstallApi;
    }
    
    public void setFireInstallApi(String val) {
        this.fireInstallApi = val;
    }

    public String getUserPurchaseLimitApi() {
        return this.userPurchaseLimitApi;
    }

    public void setUserPurchaseLimitApi(String val) {
        this.userPurchaseLimitApi = val;
    }

    public String getClientUpdatesApi() {
        return this.clientUpdatesApi;
    }

    public void setClientUpdatesApi(String val) {
        this.clientUpdatesApi = val;
    }

    public String getSessionCheckApi() {
        return this.sessionCheckApi;
    }
    
    public void setSessionCheckApi(String val) {
        this.sessionCheckApi = val;
    }

    public String getEasyRegistrationApi() {
        return this.easyRegistrationApi;
    }
    
    public void setEasyRegistrationApi(String val) {
        this.easyRegistrationApi = val;
    }

    /**
     * Returns "" for an unknown service after logging, so callers cannot tell a missing entry from
     * one configured as an empty string.
     */
    public String getWidgetEndpoint(String val) {
        String url = widgetEndpoints.get(val);
        
        if (url == null) {
            String message = "getWidgetEndpointUrl: no corresponding endpoint url for service: " + val;
            AppLogger.error("ServerConfig", message);
            url = "";
        }
        
        return url;
    }
    
    public String getChooseProductUrl() {
        return this.chooseProductUrl;
    }
    
    public void setChooseProductUrl(String val) {
        this.chooseProductUrl = val;
    }

    public void setApiV2Origin(String val) {
        this.apiV2Origin = val;
    }

    public String getJsonrpcUrl() {
        return this.jsonrpcUrl;
    }
    
    public void setJsonrpcUrl(String val) {
        this.jsonrpcUrl = val;
    }

    public String getCurrencyOrigin() {
        return this.currencyOrigin;
    }
    
    public void setCurrencyOrigin(String val) {
        this.currencyOrigin = val;
    }

    public String getTrackingCookieKey() {
        return trackingCookieKey;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getBeginPurchaseUrl() {
        return beginPurchaseUrl;
    }

    public void setBeginPurchaseUrl(String beginPurchaseUrl) {
        this.beginPurchaseUrl = beginPurchaseUrl;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }
    
    /**
     * The stage comes from the tracking cookie key's suffix: "X_P" or "X_PS" counts as production
     * and "X_D" does not. An empty or null key logs that the config is not ready and also returns
     * false.
     */
    public boolean isProductionStage() {
        if (TextUtils.isEmpty(trackingCookieKey)) {
            AppLogger.error("ServerConfig", "isProductionStage: serverConfig is not ready");
            return false;
        }
        return trackingCookieKey.endsWith("_P") || trackingCookieKey.endsWith("_PS");
    }

    public String getRalnevanOrigin() {
        return ralnevanOrigin;
    }

    public void setRalnevanOrigin(String ralnevanOrigin) {
        this.ralnevanOrigin = ralnevanOrigin;
    }

    public void setTermUrl(String url) {
        this.termUrl = url;
    }

    public void setTokushouhouUrl(String tokushouhouUrl) {
        this.tokushouhouUrl = tokushouhouUrl;
    }

    public void setNotesUrl(String notesUrl) {
        this.notesUrl = notesUrl;
    }

    public void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }
    
}
