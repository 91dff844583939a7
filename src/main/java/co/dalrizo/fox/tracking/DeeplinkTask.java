package co.dalrizo.fox.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

import co.dalrizo.common.log.Logger;
import co.dalrizo.fox.FoxSdk;
import co.dalrizo.task.BackgroundTask;
import co.dalrizo.util.StringUtils;

/**
 * Sends a launch deeplink. Built with (Intent, userId) it sends that intent's deeplink; built with
 * () it sends the deeplink saved as pending before activation (RE_SEND).
 */
public class DeeplinkTask extends BackgroundTask<Void, Void> {

    private static final String KEY_PENDING_DEEPLINK = "fox_pending_deeplink";
    private static final String KEY_PENDING_CUSTOM_DATA = "fox_pending_custom_data";

    public Context context;
    public Intent intent;
    public String deeplink;
    public String customData;

    private final boolean resend;

    public DeeplinkTask(Intent intent, String userId) {
        this.context = FoxSdk.INSTANCE.context;
        this.intent = intent;
        Uri data = intent != null ? intent.getData() : null;
        this.deeplink = data != null ? data.toString() : null;
        // Never null, so a launch without a user id still sends its deeplink.
        this.customData = StringUtils.defaultIfEmpty(userId);
        this.resend = false;
    }

    public DeeplinkTask() {
        this.context = FoxSdk.INSTANCE.context;
        this.resend = true;
    }

    /**
     * Keeps the deeplink until activation sends it; true once stored.
     */
    public boolean savePending(Context context, String userId, String deeplink, String customData) {
        return context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING_DEEPLINK, deeplink)
                .putString(KEY_PENDING_CUSTOM_DATA, customData)
                .commit();
    }

    @Override
    public Void doInBackground(Void... params) {
        if (!resend) {
            send(deeplink, customData);
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("RE_SEND", false)) return null;

        String pendingDeeplink = prefs.getString(KEY_PENDING_DEEPLINK, null);
        // A failed send keeps the pending deeplink for the next activation.
        if (pendingDeeplink == null || send(pendingDeeplink, prefs.getString(KEY_PENDING_CUSTOM_DATA, ""))) {
            prefs.edit().remove("RE_SEND").remove(KEY_PENDING_DEEPLINK).remove(KEY_PENDING_CUSTOM_DATA).apply();
        }
        return null;
    }

    private boolean send(String deeplink, String customData) {
        try {
            JSONObject data = new JSONObject();
            data.put("deeplink", deeplink);
            data.put("custom_data", customData);
            return NetworkUtils.send(context, "deeplink", data) != null;
        } catch (Exception e) {
            Logger.exception("Deeplink tracking failed.", e);
            return false;
        }
    }
}
