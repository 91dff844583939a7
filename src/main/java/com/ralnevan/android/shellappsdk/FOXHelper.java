package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;

public class FOXHelper {
    private static final String TAG = "FOXHelper";
    private static final String PRODUCTION = "a";
    private static final String DEVELOPMENT = "a.dev";

    /**
     * Returns "" and logs when the session has no client id.
     */
    public static String getAppId(RalnevanSession session) {
        String clientId = session.getClientId();
        if (TextUtils.isEmpty(clientId)) {
            AppLogger.error(TAG, "getAppId: appId is empty!");
            return "";
        } else {
            // The app id is the client id up to its first "-", plus a stage suffix: "123-xyz"
            // gives "123a" in production and "123a.dev" otherwise.
            String appId = clientId.split("-")[0];
            return appId + (session.getDataStore().isProductionStage() ? PRODUCTION : DEVELOPMENT);
        }
    }

    public static String getTrackingCookie(RalnevanSession session) {
        String trackingCookie = session.getTrackingCookie();
        if (TextUtils.isEmpty(trackingCookie)) {
            AppLogger.error(TAG, "getAppId: trackingCookie is empty!");
            return "";
        } else {
            return trackingCookie;
        }
    }

}
