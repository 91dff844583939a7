/*
 * Stand-in for GooglePlayServicesUtil of Google Play Services (play-services-base, an AAR from
 * Google's own repository). Holds only the member the SDK calls; the stand-ins in
 * com.google.android.gms are always there, so it answers ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
