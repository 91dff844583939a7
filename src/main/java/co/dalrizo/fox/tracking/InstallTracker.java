/*
 * Sends the install event once per successful attempt. send builds the payload from the
 * InstallInfo, the referrer InstallReferrer currently holds and the track option's mode, custom
 * data and enabled flag. It posts the payload through NetworkUtils to "install". Only a reply
 * commits "fox_sent_cv", which NetworkUtils.canTrack requires before other tracking, and then
 * calls the listener.
 */
package co.dalrizo.fox.tracking;

import android.content.Context;

import org.json.JSONObject;

import co.dalrizo.common.log.Logger;
import co.dalrizo.core.referrer.InstallReferrer;
import co.dalrizo.fox.FoxTrackOption;
import co.dalrizo.fox.model.InstallInfo;

public class InstallTracker {

    /**
     * Called on the thread that ran send, and only after the sent flag is committed.
     */
    public interface InstallTrackerListener {
        void onInstallComplete();
    }

    public final Context context;
    public final InstallInfo installInfo;

    private final FoxTrackOption trackOption;
    private final InstallTrackerListener listener;

    public InstallTracker(Context context, FoxTrackOption trackOption, InstallInfo installInfo, InstallTrackerListener listener) {
        this.context = context;
        this.trackOption = trackOption;
        this.installInfo = installInfo;
        this.listener = listener;
    }

    /**
     * Sends the install (blocking). Only a success marks it sent ("fox_sent_cv") and tells the
     * listener; a failure is logged and the next launch tries again.
     */
    public void send() {
        JSONObject reply;
        try {
            JSONObject data = new JSONObject();
            data.put("version_name", installInfo.versionName);
            data.put("version_code", installInfo.versionCode);
            data.put("first_install_time", installInfo.firstInstallTime);
            // A null referrer makes JSONObject.put drop the key, so the field is left out and not
            // sent as null.
            data.put("referrer", InstallReferrer.getReferrer());
            data.put("mode", trackOption.getMode());
            data.put("custom_data", trackOption.getCustomData());
            data.put("enabled", trackOption.isEnabled());
            reply = NetworkUtils.send(context, "install", data);
        } catch (Exception e) {
            Logger.exception("Install tracking failed.", e);
            return;
        }
        if (reply == null) {
            Logger.warn("Install tracking failed.");
            return;
        }

        // commit, not apply: the flag is on disk before the listener runs, so canTrack is already
        // true there.
        context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE).edit()
                .putBoolean("fox_sent_cv", true).commit();
        if (listener != null) {
            listener.onInstallComplete();
        }
    }
}
