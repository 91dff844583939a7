/*
 * Keeps one UUID for the app in private SharedPreferences as a JSON string such as {"uuid":"..."},
 * and caches it in the singleton after the first getUuid. That first call parses the stored value
 * or, when nothing usable is found, generates a random UUID and stores it. Read and parse failures
 * are logged and end in a new UUID rather than an exception. The Context is used only on that
 * first call.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PersistentUuid {
    private static PersistentUuid instance = new PersistentUuid();
    private UUID uuid = null;
    
    private PersistentUuid(){}
    
    public static PersistentUuid getInstance(){
        return instance;
    }
    
    private void saveUuidJson(Context context, JSONObject json){
        if (context == null) {
            AppLogger.debug("PersistentUUID","Could not write uuid to SharedPreference, the context is null");
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure here.
        editor.putString("com.ralnevan.android.utils.persistentuuid.uuid", json.toString());
        editor.apply();
    }
    
    private UUID loadOrCreateUuid(Context context){
        UUID uid = null;
        String msg = "Unexpected error.";
        try {
            JSONObject json = readStoredJson(context);
            if (json != null){
                // A missing key gives null and leads to a new UUID; a malformed string makes
                // UUID.fromString throw IllegalArgumentException, which is caught below.
                String uuidStr = json.optString("uuid", null);
                if (uuidStr != null) uid = UUID.fromString(uuidStr);
            }
        } catch (JSONException e) {
            AppLogger.warn("PersistentUUID", "Could not read valid data.");
            msg = "The exceptios is:";
            AppLogger.verbose("PersistentUUID", msg, e);
        } catch (IllegalArgumentException e){
            msg = "Loaded JSON data is not valid format.";
            AppLogger.verbose("PersistentUUID", msg, e);
        } catch (Exception e){
            AppLogger.verbose("PersistentUUID", msg, e);
        }
        // Reached on first launch, with a null context, or with unreadable data; with a null
        // context the new UUID is not saved and lasts only as long as the singleton.
        if(uid == null){
            uid = UUID.randomUUID();
            
            // start to write
            JSONObject json = new JSONObject();
            try {
                json.put("uuid", uid.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                saveUuidJson(context, json);
            }catch(Exception ex){
                AppLogger.warn("PersistentUUID", "Could not write UUID to the shared preference.", ex);
            }
            
        }
        
        return uid;
    }
    
    private JSONObject readStoredJson(Context context) throws JSONException{
        if (context == null) {
            AppLogger.debug("PersistentUUID","Could not read uuid to SharedPreference, the context is null");
            return null;
        }
        JSONObject result = null;
        SharedPreferences pref = context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE);

        try{
            // getString throws ClassCastException when the key holds a value that is not a string,
            // and that case counts as no stored data.
            String str = pref.getString("com.ralnevan.android.utils.persistentuuid.uuid", null);
            if(str != null) result = new JSONObject(str);
        }catch(ClassCastException ex){
            // catching the casting exception to ensure no crash
            AppLogger.debug("PersistentUUID","Could not read UUID from SharedPreference.", ex);
        }

        return result;
    }
    
    public UUID getUuid(Context context){
        // Only the first call touches storage; a later call with a different or null context still
        // gets the cached value.
        if(uuid == null){
            uuid = loadOrCreateUuid(context);
        }
        return uuid;
    }
}
