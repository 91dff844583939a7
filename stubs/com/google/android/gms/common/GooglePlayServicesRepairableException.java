/*
 * Stand-in for GooglePlayServicesRepairableException of Google Play Services
 * (play-services-basement, an AAR from Google's own repository). The stand-in
 * AdvertisingIdClient never throws it.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private static final long serialVersionUID = 1L;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
