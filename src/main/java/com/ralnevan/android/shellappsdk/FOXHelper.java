package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;

public class FOXHelper {
    private static final String TAG = "FOXHelper";
    private static final String PRODUCTION = "a";
    private static final String DEVELOPMENT = "a.dev";

    /**
     * Returns "" and logs when the session has no user name.
     */
    public static String getAppId(RalnevanSession session) {
        String userName = session.getUserName();
        if (TextUtils.isEmpty(userName)) {
            AppLogger.error(TAG, "getAppId: appId is empty!");
            return "";
        } else {
            // The app id is the user name up to its first "-", plus a stage suffix: "123-xyz"
            // gives "123a" in production and "123a.dev" otherwise.
            String appId = userName.split("-")[0];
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
