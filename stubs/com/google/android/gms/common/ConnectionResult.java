/*
 * Stand-in for ConnectionResult of Google Play Services (play-services-basement, an AAR from
 * Google's own repository). Holds only the constant the SDK reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
