package jp.obtarel.nbpfshellappsdk.http.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in memory and in SharedPreferences, so cookies (session cookies too) outlive
 * the process. A cookie is keyed by name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFS_NAME = "jp.obtarel.nbpfshellappsdk.http.cookies";

	private final SharedPreferences prefs;
	private final Map<String, HttpCookie> cookies = new LinkedHashMap<String, HttpCookie>();
	/** Absolute expiry in milliseconds per key; -1 for a session cookie. */
	private final Map<String, Long> expiries = new LinkedHashMap<String, Long>();

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
				HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
				cookie.setDomain(json.optString("domain", null));
				cookie.setPath(json.optString("path", null));
				cookie.setSecure(json.optBoolean("secure"));
				cookie.setVersion(json.optInt("version"));
				long expiry = json.optLong("expiry", -1);
				if (expiry >= 0) {
					cookie.setMaxAge(Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
				}
				cookies.put(entry.getKey(), cookie);
				expiries.put(entry.getKey(), expiry);
			} catch (JSONException e) {
				prefs.edit().remove(entry.getKey()).commit();
			}
		}
	}

	public synchronized void addCookies(URI uri, List<HttpCookie> cookieList) {
		for (HttpCookie cookie : cookieList) {
			add(uri, cookie);
		}
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		if (cookie.getDomain() == null && uri != null) {
			cookie.setDomain(uri.getHost());
		}
		String key = keyOf(cookie);
		long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
		cookies.put(key, cookie);
		expiries.put(key, expiry);
		try {
			JSONObject json = new JSONObject();
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			json.put("secure", cookie.getSecure());
			json.put("version", cookie.getVersion());
			json.put("expiry", expiry);
			prefs.edit().putString(key, json.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The stored cookies whose domain matches the URI's host; empty for a URI without a host.
	 */
	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		String host = uri == null ? null : uri.getHost();
		if (host == null) {
			return result;
		}
		removeExpired();
		for (HttpCookie cookie : cookies.values()) {
			String domain = cookie.getDomain();
			if (host.equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, host)) {
				result.add(cookie);
			}
		}
		return result;
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		removeExpired();
		return new ArrayList<HttpCookie>(cookies.values());
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> uris = new ArrayList<URI>();
		for (HttpCookie cookie : getCookies()) {
			String domain = cookie.getDomain();
			if (domain != null) {
				uris.add(URI.create("http://" + (domain.startsWith(".") ? domain.substring(1) : domain)));
			}
		}
		return uris;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		String key = keyOf(cookie);
		expiries.remove(key);
		prefs.edit().remove(key).commit();
		return cookies.remove(key) != null;
	}

	@Override
	public synchronized boolean removeAll() {
		boolean had = !cookies.isEmpty();
		cookies.clear();
		expiries.clear();
		prefs.edit().clear().commit();
		return had;
	}

	private void removeExpired() {
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		Iterator<Map.Entry<String, HttpCookie>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, HttpCookie> entry = it.next();
			long expiry = expiries.get(entry.getKey());
			if (entry.getValue().getMaxAge() == 0 || (expiry >= 0 && expiry <= now)) {
				it.remove();
				expiries.remove(entry.getKey());
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}

	private static String keyOf(HttpCookie cookie) {
		return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
	}

	@Override
	public synchronized String toString() {
		return cookies.values().toString();
	}
}
