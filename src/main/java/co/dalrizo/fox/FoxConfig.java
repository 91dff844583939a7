/*
 * Holds the app's SDK credentials and options and starts the SDK from them. The constructor keeps
 * only the application context. activate() checks every required value and hands this object to
 * FoxSdk.INSTANCE.activate, which stores it for later tracking calls. Calling activate outside
 * Application.onCreate only logs a warning and does not stop activation.
 */
package co.dalrizo.fox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.dalrizo.util.AppUtils;

public class FoxConfig {

    protected final String appKey;
    protected final String appSalt;
    protected final int appId;

    protected String serverUrl;
    protected String fallbackUrl;

    protected boolean debugEnabled = false;

    private final Context context;

    /**
     * Throws at once on a null context. The id, key and salt are not checked until activate().
     */
    public FoxConfig(Context context, int appId, String appKey, String appSalt) {
        if (context == null) {
            throw new IllegalArgumentException("Activate Fox SDK | Context must be not null!");
        }
        // Keeping the application context instead of the passed one means a config built from an
        // Activity does not hold that Activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.appSalt = appSalt;
    }

    public void activate() {
        // Detected by walking the call stack, so a misplaced call is reported but still goes
        // ahead.
        if (!AppUtils.isInApplicationOnCreate()) {
            Log.w("FOX-DEBUG", "'The activation of FoxConfig' has to perform into Application class");
        }

        if (context == null) {
            throw new IllegalArgumentException("Fox SDK Activation | Context must be not null!");
        }
        if (appId <= 0) {
            throw new IllegalArgumentException("Fox SDK Activation | AppId must be larger than zero!");
        }
        // The key and salt must be non-empty and contain only ASCII letters and digits. For
        // example, "abc123" passes, while "abc-123" and "" throw.
        if (TextUtils.isEmpty(appKey) || !AppUtils.isAlphanumeric(appKey)) {
            throw new IllegalArgumentException("Fox SDK Activation | AppKey must be not null and Alpha-Numeral!!");
        }
        if (TextUtils.isEmpty(appSalt) || !AppUtils.isAlphanumeric(appSalt)) {
            throw new IllegalArgumentException("Fox SDK ActivationK | AppSalt must be not null and Alpha-Numeral!");
        }

        FoxSdk.INSTANCE.activate(this);
    }

    public Context getContext() {
        return context;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSalt() {
        return appSalt;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

}
