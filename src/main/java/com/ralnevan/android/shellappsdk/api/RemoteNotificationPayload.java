/*
 * Holds the fields of a push notification: a message, style, sound, collapse key, icon URL and a
 * map of string extras. A payload is filled field by field through the setters, from a plain
 * message, or from a Bundle via parseBundle, which reads each field by key and decodes the extras
 * entry as a JSON object. toString renders every field on one line for logging.
 */
package com.ralnevan.android.shellappsdk.api;

import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteNotificationPayload contains payload delivered via push notification.
 * 
 * @ingroup api
 */
public class RemoteNotificationPayload {

	private String collapseKey = "";
	/**
	 * Starts as an empty Hashtable, which rejects null keys and values; parseBundle replaces it
	 * with a HashMap, and setExtras stores the given map itself without copying.
	 */
	private Map<String, String> extras = new Hashtable<String, String>();
	private String iconUrl = "";
	private String message = "";
	private String sound = "";
	private String style = "";

	/**
	 * Fallback style
	 */
	public static final String STYLE_NORMAL = "normal";
	/**
	 * Large icon style
	 */
	public static final String STYLE_LARGEICON = "largeIcon";

	/**
	 * Default constructor
	 */
	public RemoteNotificationPayload() {
	}

	/**
	 * Constructor
	 * 
	 * @param bundle
	 * @see #parseBundle
	 */
	public RemoteNotificationPayload(Bundle bundle) {
		parseBundle(bundle);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public RemoteNotificationPayload(String message) {
		this.message = message;
	}

	private static String getStringOrDefault(Bundle bundle, String key,
			String defaultValue) {

		// Only an absent key or a null value yields the default; an empty string stored under the
		// key is returned as is.
		String value = bundle.getString(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Parse information from Bundle.
	 */
	public void parseBundle(Bundle bundle) {

		message = getStringOrDefault(bundle, "message", "");
		// style is the only field whose default is not empty: a bundle without style gets
		// STYLE_NORMAL, while the no-argument and message constructors leave style as an empty
		// string.
		style = getStringOrDefault(bundle, "style", STYLE_NORMAL);
		sound = getStringOrDefault(bundle, "sound", "");
		collapseKey = getStringOrDefault(bundle, "collapseKey", "");
		iconUrl = getStringOrDefault(bundle, "iconUrl", "");
		// A missing extras key decodes as an empty object, so extras becomes an empty map rather
		// than keeping its previous value.
		String extrasStr = getStringOrDefault(bundle, "extras", "{}");
		// A fresh map is filled and assigned only at the end, so extras from an earlier parse
		// never mix with this one; for example extras of {"id":"42"} yields a map with id mapped
		// to 42.
		Map<String, String> extras = new HashMap<String, String>();
		try {
			JSONObject extrasJson = new JSONObject(extrasStr);
			for (Iterator<?> iter = extrasJson.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				extras.put(key, extrasJson.getString(key));
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged; parsing still finishes, and extras holds the pairs
			// read before the failure, which is none when the text itself does not parse.
			AppLogger.warn("RemoteNotificationPayload",
					"Failed to decode extras: " + extrasStr);
		}
		this.extras = extras;
	}

	public String getCollapseKey() {
		return collapseKey;
	}

	/**
	 * Get all the extra information
	 * 
	 * @return map of additional information accompanied with this notification.
	 * 
	 */
	public Map<String, String> getExtras() {
		// Returns the live map, so changes made by the caller show up in this payload and in
		// toString.
		return extras;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getMessage() {
		return message;
	}

	public String getSound() {
		return sound;
	}

	public String getStyle() {
		return style;
	}

	public void setCollapseKey(String collapseKey) {
		this.collapseKey = collapseKey;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Renders extras as {key:value,...} in the map's iteration order, with a comma only
		// between entries; an empty map gives {}. extras must be non-null here.
		StringBuffer extrasBuffer = new StringBuffer();
		extrasBuffer.append("{");
		for (Iterator<String> iter = extras.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			extrasBuffer.append(key + ":" + extras.get(key));
			if (iter.hasNext()) {
				extrasBuffer.append(",");
			}
		}
		extrasBuffer.append("}");

		StringBuffer sb = new StringBuffer();
		sb.append("RemoteNotificationPayload ");
		sb.append("message[" + message + "] ");
		sb.append("collapseKey[" + collapseKey + "] ");
		sb.append("style[" + style + "] ");
		sb.append("iconUrl[" + iconUrl + "] ");
		sb.append("extras[" + extrasBuffer.toString() + "] ");
		sb.append("sound[" + sound + "]");
		return sb.toString();
	}
}
