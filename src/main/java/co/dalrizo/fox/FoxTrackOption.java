/*
 * Options for install tracking. These are an optional result callback, a one-shot completion
 * listener that FoxSdk reads and clears after it fires, and simple mode, custom-data and enabled
 * values.
 */
package co.dalrizo.fox;

import android.content.Context;

import org.json.JSONObject;

public class FoxTrackOption {

    public static abstract class Callback {

        public abstract void onResult(Context context, JSONObject response);

        /**
         * Returns 86400, that is 60 × 60 × 24 seconds. Subclasses may override it.
         */
        public long getTtl() {
            // one day in seconds
            return 60 * 60 * 24;
        }
    }

    public interface CompleteListener {
        void onComplete();
    }

    private boolean enabled = false;
    protected Callback callback;
    private String mode = "default";
    private String customData;
    /**
     * Protected so FoxSdk in the same package can read it directly and set it to null after
     * firing.
     */
    protected CompleteListener completeListener;

    public FoxTrackOption setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    public String getMode() {
        return mode;
    }

    public String getCustomData() {
        return customData;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Callback getCallback() {
        return callback;
    }
}
