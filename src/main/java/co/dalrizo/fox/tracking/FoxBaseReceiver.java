/*
 * Keeps the referrer from the Play Store install broadcast in the "co.dalrizo.fox" preferences.
 * InstallReferrer.fetch reads it when the referrer library is not supported.
 */
package co.dalrizo.fox.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.dalrizo.common.log.Logger;

/**
 * Keeps the referrer of the Play Store's INSTALL_REFERRER broadcast for the install tracking.
 */
public class FoxBaseReceiver extends BroadcastReceiver {

    public static final String KEY_REFERRER = "fox_install_referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored and leaves the stored value unchanged.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) return;

        String referrer = intent.getStringExtra("referrer");
        // A missing extra gives null, and putString with null removes any earlier value.
        context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).edit()
                .putString(KEY_REFERRER, referrer).apply();
        Logger.debug("Install referrer received: " + referrer);
    }
}
