package co.dalrizo.fox;

import android.content.Context;
import android.content.Intent;

import co.dalrizo.fox.tracking.FoxBaseReceiver;

public class FoxInstallReceiver extends FoxBaseReceiver {

    /**
     * This is the overridable method to get callback intent
     * The subclass of this receiver can override this method and can implement the logic like forwarding intent or so
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // All handling lives in the base class, so an override should keep this call.
        super.onReceive(context, intent);
    }

}
