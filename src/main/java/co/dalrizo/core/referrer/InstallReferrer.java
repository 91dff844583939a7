package co.dalrizo.core.referrer;

import android.content.Context;

import co.dalrizo.fox.tracking.FoxBaseReceiver;
import co.dalrizo.task.InstallWaiter;

/**
 * Finds the install referrer: the Install Referrer library's answer when it is supported, else
 * what FoxBaseReceiver saved. The install is sent once it is known or InstallWaiter times out.
 */
public final class InstallReferrer implements InstallWaiter.InstallChecker {

    private static volatile String referrer;

    private volatile boolean fetched;

    public InstallReferrer() {
        referrer = null;
        InstallWaiter.INSTANCE.register(this);
    }

    public void fetch(Context context) {
        if (!ReferrerClient.CLIENT.supported) {
            referrer = context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE)
                    .getString(FoxBaseReceiver.KEY_REFERRER, null);
        }
        fetched = true;
    }

    @Override
    public boolean isInstalled(Context context) {
        if (!fetched) return false;
        if (ReferrerClient.CLIENT.supported) {
            if (!ReferrerClient.CLIENT.finished) return false;
            referrer = ReferrerClient.CLIENT.referrer;
        }
        return true;
    }

    /**
     * The referrer found, or null when none is known (yet).
     */
    public static String getReferrer() {
        return referrer;
    }
}
