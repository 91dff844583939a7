/*
 * Stand-in for GooglePlayServicesNotAvailableException of Google Play Services
 * (play-services-basement, an AAR from Google's own repository). The stand-in
 * AdvertisingIdClient never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
