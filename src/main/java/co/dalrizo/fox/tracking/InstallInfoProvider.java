/*
 * Builds the InstallInfo that install and device-info sends use, from the package manager's entry
 * for the app's own package, together with a fixed referrer wait.
 */
package co.dalrizo.fox.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import co.dalrizo.common.log.Logger;
import co.dalrizo.fox.FoxSdk;
import co.dalrizo.fox.model.InstallInfo;

public final class InstallInfoProvider {

    /**
     * Value in seconds, copied into InstallInfo.timeout.
     */
    private static final int TIMEOUT_SECONDS = 10;

    private InstallInfoProvider() { }

    /**
     * Null until the SDK has both a context and a config.
     */
    public static InstallInfo load() {
        Context context = FoxSdk.INSTANCE.context;
        if (context == null || FoxSdk.INSTANCE.config == null) {
            return null;
        }
        InstallInfo info = new InstallInfo();
        // Set before the lookup, so it is present even when the package info is not found.
        info.timeout = TIMEOUT_SECONDS;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
            info.firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // In this case the info is still returned, with a null version name and zero version
            // code and install time.
            Logger.warn("Package info not found: " + context.getPackageName());
        }
        return info;
    }
}
