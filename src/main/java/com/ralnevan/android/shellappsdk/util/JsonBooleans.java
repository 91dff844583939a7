/*
 * Reads booleans from org.json objects more loosely than JSONObject does. A value may be a
 * Boolean, the string true or false in any case, or an integral number where nonzero means true.
 * Any other value under the key, such as 1.5, the string "1", "yes" or JSONObject.NULL, raises
 * JSONException.
 */
package com.ralnevan.android.shellappsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBooleans {

    private static Boolean toBoolean(Object v) throws JSONException {
        if (v == null) {
            return null;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof String) {
            // Accept true|TRUE etc. regardless of case.
            String lv = (String) v;
            if ("true".equalsIgnoreCase(lv)) {
                return true;
            } else if ("false".equalsIgnoreCase(lv)) {
                return false;
            }
        } else if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue() != 0;
        }
        throw new JSONException("Not convertible to boolean: " + v);
    }

    static public boolean getBoolean(JSONObject obj, String key) throws JSONException {
        Boolean v = toBoolean(obj.opt(key));
        if (v == null) {
            throw new JSONException("No value for " + key);
        }
        return v;
    }

    /**
     * Returns def only when the key is absent; a value that is present but cannot be converted
     * still throws.
     */
    static public boolean optBoolean(JSONObject obj, String key, boolean def) throws JSONException {
        Boolean v = toBoolean(obj.opt(key));
        return v == null ? def : v;
    }
}
