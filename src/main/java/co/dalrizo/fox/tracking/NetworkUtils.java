/*
 * Blocking JSON transport for every tracking event. send adds the app id, key, package and event
 * name to the caller's object, signs the serialized body and posts it to the server URL, then once
 * to the fallback URL if that fails. post makes one HTTP exchange, read drains the reply and sign
 * produces the hex HMAC. isInstallSent and canTrack read the flag that InstallTracker writes.
 */
package co.dalrizo.fox.tracking;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import co.dalrizo.common.log.Logger;
import co.dalrizo.fox.FoxConfig;
import co.dalrizo.fox.FoxSdk;
import co.dalrizo.util.StringUtils;

public final class NetworkUtils {

    /**
     * Used for both connect and read on each attempt, so a send with a fallback can block for
     * several of these periods.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private NetworkUtils() { }

    public static boolean isInstallSent(Context context) {
        return context.getSharedPreferences("co.dalrizo.fox", Context.MODE_PRIVATE)
                .getBoolean("fox_sent_cv", false);
    }

    /**
     * Tracking is allowed once the install was sent, so a completion is never replayed before it.
     */
    public static boolean canTrack(Context context) {
        // A null context gives false without touching preferences.
        return context != null && isInstallSent(context);
    }

    /**
     * Sends one event: POSTs the data, with app id, key, package and event added, as JSON to
     * "{serverUrl}/{event}" and, when that fails, once to "{fallbackUrl}/{event}". The body is
     * signed in the X-Fox-Signature header (hex HMAC-SHA256 with the app salt). Blocks; returns
     * the reply object, or null when no server answered with 2xx and a JSON object.
     */
    public static JSONObject send(Context context, String event, JSONObject data) {
        FoxConfig config = FoxSdk.INSTANCE.config;
        if (config == null || context == null) {
            Logger.error("Send " + event + " | F.O.X SDK isn't activated.");
            return null;
        }
        String body;
        String signature;
        try {
            // These keys are written into the caller's object, which keeps them after the call.
            data.put("app_id", config.getAppId());
            data.put("app_key", config.getAppKey());
            data.put("package", context.getPackageName());
            data.put("event", event);
            // The body and signature are built once, so the fallback attempt sends the same bytes
            // with the same signature.
            body = data.toString();
            // A null salt fails here and is caught below, so send returns null without any
            // request.
            signature = sign(body, config.getAppSalt());
        } catch (Exception e) {
            Logger.exception("Send " + event + " | request not built.", e);
            return null;
        }
        // The fallback runs on any null: a network error, a non-2xx code or a reply that is not a
        // JSON object.
        JSONObject reply = post(config.getServerUrl(), event, body, signature);
        if (reply == null) {
            reply = post(config.getFallbackUrl(), event, body, signature);
        }
        return reply;
    }

    private static JSONObject post(String baseUrl, String event, String body, String signature) {
        // A null or empty base URL counts as a failed attempt, so an unset fallback simply yields
        // null.
        if (TextUtils.isEmpty(baseUrl)) return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "/" + event).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Fox-Signature", signature);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.warn("Send " + event + " | " + StringUtils.extractHost(baseUrl) + " answered " + code);
                return null;
            }
            // A 2xx reply whose body is not a JSON object, such as an empty 204 body, throws here
            // and is caught, so it counts as a failure.
            JSONObject reply = new JSONObject(read(connection.getInputStream()));
            Logger.debug("Send " + event + " | done");
            return reply;
        } catch (Exception e) {
            Logger.warn("Send " + event + " | " + StringUtils.extractHost(baseUrl) + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            // Decoded only after every chunk is read, so a multi-byte character split across two
            // 4096-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String sign(String body, String salt) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes("UTF-8"))) {
            // Masking gives 0 to 255, so each byte is exactly two hex digits, e.g. -1 becomes 255
            // and then "ff"; the 32-byte MAC yields 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
