/*
 * Sends device facts to the "device_info" event, rate-limited by an expiry time kept in
 * preferences. prepare gathers OS, build, locale and screen size once into a static JSON shared by
 * all instances. send checks activation and the expiry and then runs a task. That task copies the
 * shared JSON, adds version fields and posts it. onPostExecute stores the new expiry and hands the
 * reply to the callback.
 */
package co.dalrizo.fox.tracking;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.Locale;

import co.dalrizo.common.log.Logger;
import co.dalrizo.fox.FoxSdk;
import co.dalrizo.fox.FoxTrackOption;
import co.dalrizo.fox.model.InstallInfo;
import co.dalrizo.task.BackgroundTask;

/**
 * Sends the device info; the server's reply goes to the option's Callback, and no new send is made
 * for the callback's TTL.
 */
public class DeviceInfoSender extends BackgroundTask<Void, JSONObject> {

    private static final String KEY_EXPIRES = "fox_device_info_expires";
    // the default of FoxTrackOption.Callback.getTtl(), used when no callback is set
    private static final long DEFAULT_TTL_SECONDS = 60 * 60 * 24;

    private static volatile JSONObject deviceInfo;

    private final Context context;
    private final InstallInfo installInfo;
    private final FoxTrackOption.Callback callback;

    public DeviceInfoSender(Context context, InstallInfo installInfo, FoxTrackOption.Callback callback) {
        this.context = context;
        this.installInfo = installInfo;
        this.callback = callback;
    }

    public static void prepare(Context context) {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("os", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("locale", Locale.getDefault().toString());
            info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        } catch (Exception e) {
            Logger.exception("Device info not gathered.", e);
        }
        // Assigned even when gathering stopped partway, so a partial object is kept and not
        // rebuilt later.
        deviceInfo = info;
    }

    /**
     * Sends on a pool thread once the last reply is older than its TTL; nothing before activation.
     */
    public static void send(Context context) {
        if (FoxSdk.INSTANCE.config == null) return;

        // The default of 0 means a device that has never had a reply always sends.
        long expires = context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).getLong(KEY_EXPIRES, 0);
        if (System.currentTimeMillis() < expires) return;

        FoxTrackOption trackOption = FoxSdk.INSTANCE.trackOption;
        new DeviceInfoSender(context, InstallInfoProvider.load(), trackOption != null ? trackOption.getCallback() : null)
                .execute();
    }

    @Override
    public JSONObject doInBackground(Void... params) {
        if (deviceInfo == null) {
            prepare(context);
        }
        try {
            // Copied through toString because NetworkUtils.send adds app_id, package and event
            // into the object it is given; the shared deviceInfo stays untouched.
            JSONObject data = new JSONObject(deviceInfo.toString());
            if (installInfo != null) {
                data.put("version_name", installInfo.versionName);
                data.put("version_code", installInfo.versionCode);
            }
            return NetworkUtils.send(context, "device_info", data);
        } catch (Exception e) {
            Logger.exception("Device info not sent.", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(JSONObject result) {
        // A failed send writes no expiry, so the next send call tries again.
        if (result == null) return;

        // ttl is in seconds: the default 86400 gives an expiry 86,400,000 ms after now.
        long ttl = callback != null ? callback.getTtl() : DEFAULT_TTL_SECONDS;
        context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).edit()
                .putLong(KEY_EXPIRES, System.currentTimeMillis() + ttl * 1000).apply();
        if (callback != null) {
            callback.onResult(context, result);
        }
    }
}
