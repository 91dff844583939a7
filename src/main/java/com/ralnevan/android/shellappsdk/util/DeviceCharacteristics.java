/*
 * Gathers device identifiers once, when constructed from an Activity: MAC address, device id,
 * persisted UUID and network operator name. The read order matters, because readDeviceId falls
 * back to the macAddress read just before it and then to the UUID. Static getters expose Build,
 * locale and time-zone values, and the instance getters use the application context for the
 * package name and version.
 */
package com.ralnevan.android.shellappsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceCharacteristics {

    // Device characteristics
    private String macAddress;
    private String uuid;
    private String deviceId;
    private String networkOperator;

    /**
     * The application context is kept instead of the Activity, so this object does not hold the
     * Activity alive.
     */
    private Context appContext;

    public DeviceCharacteristics(Activity activity) {
        appContext = activity.getApplicationContext();

        // set all the device-specific strings
        readMacAddress(activity);
        // Must run after readMacAddress, because its fallback reads macAddress.
        readDeviceId(activity);
        readUuid(activity);
        readNetworkOperator(activity);
    }

    private void readMacAddress(Activity activity) {
        // WifiManager.getConnectionInfo returns WifiInfo. Possible throws SecurityException
        try {
            final WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

            final WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (SecurityException se) {
            AppLogger.info("Characteristics", "Could not get MAC Address.  The app does not have " +
                    "ACCESS_WIFI_STATE permission.");
            AppLogger.verbose("Characteristics", "The exception is:", se);
        }

        // A missing MAC is normalized to an empty string so callers never see null.
        if (macAddress == null) {
            macAddress = "";
        }
    }

    private void readDeviceId(Activity activity) {
        // getDeviceId returns the IMEI for GSM and the MEID or ESN for CDMA phones.
        try {
            final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            // A non-null telephony id wins; a null one falls through to the MAC and then UUID
            // fallbacks.
            if (deviceId != null) return;
        } catch (SecurityException se) {
            AppLogger.info("Characteristics", "Could not get device ID.  The app does not have " +
                    "READ_PHONE_STATE permission.");
            AppLogger.verbose("Characteristics", "The exception is:", se);
        }

        // Android 6.0 and later report the fixed placeholder 02:00:00:00:00:00 instead of the MAC.
        if (macAddress != null && macAddress.length() > 0 && !"02:00:00:00:00:00".equals(macAddress)) {
            deviceId = macAddress;
            return;
        }

        AppLogger.info("Characteristics", "device has no Telephony or Wifi id");

        // Fall back to the persisted UUID, or a fixed placeholder if that is missing
        String uuidString = loadUuid();
        if (uuidString != null) {
            deviceId = uuidString;
        } else {
            AppLogger.error("Characteristics", "Unexpected error:UUID is null.");
            deviceId = "DEAD-BEEF";
        }
    }

    private void readUuid(Activity activity) {
        String uuidString = loadUuid();
        if (uuidString != null) {
            uuid = uuidString;
        } else {
            AppLogger.error("Characteristics", "Unexpected error:UUID is null.");
            uuid = "";
        }
    }

    private void readNetworkOperator(Activity activity) {
        TelephonyManager tel_manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String temp_networkOperator = tel_manager.getNetworkOperatorName();
        // A null or empty operator name becomes "unknown".
        networkOperator = (temp_networkOperator == null || temp_networkOperator.length() <= 0) ?
              "unknown" : temp_networkOperator;
    }

    public static String getDevice() {
      return android.os.Build.DEVICE;
    }

    public static String getCpuAbi() {
      return android.os.Build.CPU_ABI;
    }

    public static String getOsVersion() {
      return android.os.Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    private String loadUuid () {
        // Reads the UUID kept by PersistentUuid for the application context and returns it in its
        // standard string form.
        UUID uuid = PersistentUuid.getInstance().getUuid(appContext);
        return uuid.toString();
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    public int getVersionCode() {
        try {
            // A NameNotFoundException for the app's own package is rethrown unchecked, so callers
            // need no checked-exception handling.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getNetworkOperatorName() {
        return this.networkOperator;
    }

    /**
     * Returns the same value as getPackageName.
     */
    public String getPackageIdentifier() {
        return getPackageName();
    }

}
