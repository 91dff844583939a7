/*
 * Takes the app's server configuration from the page and stores the client id, config and GCM
 * sender id in the session. It seeds SDK cookies for the ralnevan, widget and connect origins,
 * copies the tracking cookie from the web view's cookie store into the persistent HTTP cookie
 * store, and replies with device info. Config parsing stops at the first missing JSON field, and
 * cookie seeding stops at the first bad origin, with each failure caught. The device info reply is
 * still sent after those failures. If the session was not yet initialized, the launch notification
 * check may also run.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.util.PersistentCookieStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvideConfigsHandler extends BridgeAction {

    /**
     * Expires Time for Initialize Cookies [ms] (30 years)
     */
    private static final String COOKIE_INIT_EXPIRES_TIME = "946080000000";

    /**
     * Creates a regular cookie.
     *
     * @param cookieKey   The key of the new cookie.
     * @param cookieValue The value of the new cookie.
     * @return null if any exception occurred while creating a cookie.
     */
    private HttpCookie createCookie(String cookieKey, String cookieValue, String domain) {
        try {
            HttpCookie cookie = new HttpCookie(cookieKey, cookieValue);

            // Max age is in seconds.
            long maxAge = Long.valueOf(COOKIE_INIT_EXPIRES_TIME) / 1000;
            cookie.setVersion(0);
            cookie.setDomain(domain);
            cookie.setSecure(false);
            cookie.setPath("/");
            cookie.setMaxAge(maxAge);
            return cookie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The long literals keep the product from overflowing int: 100 × 365 × 86400 = 3153600000 s,
     * above the int maximum of about 2.147e9.
     */
    private static HttpCookie createTrackingCookie(String key, String value, boolean secure) {
        HttpCookie cookie = new HttpCookie(key, value);
        cookie.setVersion(0);
        // 100 years
        cookie.setMaxAge(100l * 365l * 24l * 60l * 60l);
        cookie.setDomain(".ralnevan.jp");
        cookie.setPath("/");
        cookie.setSecure(secure);
        return cookie;
    }

    /**
     * Synchronize tracking cookie from WebKitCookieStore to PersistentCookieStore
     */
    private void syncTrackingCookie(RalnevanSession session, PersistentCookieStore cookieStore) {
        // Does nothing unless both the connect origin and the tracking cookie key are set in the
        // config.
        ServerConfig config = session.getDataStore();
        String url = config.getConnectOrigin();
        String cookieName = config.getTrackingCookieKey();
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(cookieName)) {
                return;
            } else {
                // Reads the cookie from the web view's CookieManager for the connect origin. It is
                // written to the persistent store with a secure flag only when that origin is
                // https.
                Map<String, String> cookieMap = CookieUtils.parseCookies(CookieManager.getInstance(), url);
                String value = cookieMap.get(cookieName);
                if (value != null) {
                    CookieUtils.storeCookies(url,
                            Collections.singletonList(createTrackingCookie(cookieName, value, url.startsWith("https:"))),
                            cookieStore);
                    AppLogger.debug("RalnevanProvideConfigs", "PersistentCookieStore cookies after synchronizing tracking cookie: " + cookieStore);
                }
                // The value is stored even when null, so the session holds no tracking cookie
                // value when the web view has none.
                session.setTrackingCookie(value);
            }
        }
    }

    /**
     * Sends each missing field as an empty string. If a put throws, the fields not yet added are
     * skipped, but the partly filled object is still sent.
     */
    private void sendDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            String packageName = getContext().getAppIdentity().getPackageName();
            String versionName = getContext().getAppIdentity().getVersionName();
            String device = DeviceCharacteristics.getDevice();
            String model = DeviceCharacteristics.getModel();
            String carrier = getContext().getAppIdentity().getNetworkOperatorName();
            String osVersion = DeviceCharacteristics.getOsVersion();
            String lang = DeviceCharacteristics.getLanguage();
            String timeZone = DeviceCharacteristics.getTimeZoneId();

            json.put("package", packageName != null ? packageName : "");
            json.put("app_ver", versionName != null ? versionName : "");
            json.put("device_name", device != null ? device : "");
            json.put("device_model", model != null ? model : "");
            json.put("carrier", carrier != null ? carrier : "");
            json.put("os_version", osVersion != null ? osVersion : "");
            json.put("locale", lang != null ? lang : "");
            json.put("time_zone", timeZone != null ? timeZone : "");
            json.put("xasm", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getCallback().onResult(json);
    }

    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
        super.handle(webView, params, callback);

        // update session
        RalnevanSession session = getSession();
        // Defaults to "" so the game id below is "" when client_id is missing. A missing client_id
        // also skips loading the config, because both are in the same try block.
        String clientId = "";
        try {
            clientId = params.getString("client_id");
            session.setClientId(clientId);

            session.getDataStore().loadFromJson(params);

            JSONObject extra = params.getJSONObject("extra");
            // registerRemoteNotifications later passes the sender id to the GCM registrar.
            session.setGcmSenderId(extra.getString("gcm_sender_id"));
        } catch (JSONException e) {
            AppLogger.warn("RalnevanProvideConfigs", "invalid parameters: " + params, e);
        }

        // init platform cookies

        try {
            String url = new URI(session.getDataStore().getRalnevanOrigin()).getHost();
            url = "." + url;

            // create cookie set
            List<HttpCookie> cookies = new ArrayList<>();
            // Uses the part before the first dash. For example, "1234-abcd" gives "1234", and a
            // client id without a dash is used whole.
            String gameId = clientId.split("-")[0];

            cookies.add(createCookie("SP_SDK_TYPE", "native-android", url));
            cookies.add(createCookie("SP_SDK_VERSION", "1.4.7", url));
            cookies.add(createCookie("SP_SDK_SHELLAPP_VERSION", "1.0", url));
            cookies.add(createCookie("SP_SDK_GAME_ID", gameId, url));
            cookies.add(createCookie("SP_SDK_USE_VC", "1", url));

            // The ralnevan origin gets the full SDK cookie set. The widget and connect origins get
            // only SP_SDK_USE_VC.
            CookieUtils.syncCookies(session.getDataStore().getRalnevanOrigin(), cookies);

            // create cookie set
            url = new URI(session.getDataStore().getWidgetOrigin()).getHost();
            url = "." + url;

            cookies = new ArrayList<>();
            cookies.add(createCookie("SP_SDK_USE_VC", "1", url));

            CookieUtils.syncCookies(session.getDataStore().getWidgetOrigin(), cookies);

            // create cookie set
            url = new URI(session.getDataStore().getConnectOrigin()).getHost();
            url = "." + url;

            cookies = new ArrayList<>();
            cookies.add(createCookie("SP_SDK_USE_VC", "1", url));

            CookieUtils.syncCookies(session.getDataStore().getConnectOrigin(), cookies);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Synchronize tracking cookie
        syncTrackingCookie(session, getContext().getHttpUtil());

        // The page gets its reply before the session is initialized and the launch check runs.
        sendDeviceInfo();

        // update app status
        boolean isInitialized = session.isInitialized();
        session.initialize();

        if (!isInitialized && !getContext().isNeedExplicitCheckRalnevanNotification()) {
            AppLogger.info("RalnevanProvideConfigs", "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(LAUNCH)");
            // The cast requires the bridged web view to be a RalnevanWebView.
            RalnevanNotification.notifyIfNeeded(getContext(), (RalnevanWebView) getWebView(), RalnevanNotification.Event.LAUNCH);
        }
    }
}
