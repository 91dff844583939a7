/*
 * Moves cookies between java.net.HttpCookie lists, the WebView CookieManager and a
 * PersistentCookieStore. syncCookies turns each HttpCookie into a Set-Cookie style string with
 * buildCookieHeader, writes it to CookieManager for the URL, and then syncs. clearCookies reads
 * the manager's cookies for a URL through parseCookies and overwrites each one with an
 * already-expired entry. storeCookies and expireCookies work only on the persistent store, and
 * expireCookies uses domainMatches to pick which cookies to change.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.util.HttpDateUtils;
import jp.obtarel.nbpfshellappsdk.http.util.PersistentCookieStore;

public class CookieUtils {

  /**
   * The name and value checks only log; an invalid cookie is still written unchanged.
   */
  private static String buildCookieHeader(Uri url, HttpCookie cookie) {
    if (!cookie.getName().matches("[0-9A-Za-z!#$%&'*+\\-.^_`|~]+")) {
      AppLogger.warn("CookieUtils", "Cookie name is invalid: " + cookie.getName());
    }

    if (!cookie.getValue().matches("[0-9A-Za-z!#$%&'()*+\\-./:<=>?@\\[\\]^_`{|}~]*")) {
      AppLogger.warn("CookieUtils", "Cookie value is invalid: " + cookie.getValue());
    }

    StringBuffer cookieHeader = new StringBuffer();

    cookieHeader.append(cookie.getName());
    cookieHeader.append('=');
    cookieHeader.append(cookie.getValue());

    // A negative max age (HttpCookie's default of -1) means a session cookie, so no Expires is
    // written; e.g. max age 3600 gives an Expires one hour after now.
    if (cookie.getMaxAge() >= 0L) {
      Date expires = new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000);
      if (expires != null) {
        cookieHeader.append("; Expires=");
        cookieHeader.append(HttpDateUtils.formatDate(expires));
      }
    }

    String domain = cookie.getDomain();
    if (domain != null) {
      // Only a leading-dot domain is written as Domain; a bare host is left out, so the cookie
      // stays host-only for the URL, and a mismatch is just logged.
      if (domain.startsWith(".")) { // Domain cookie
        cookieHeader.append("; Domain=");
        cookieHeader.append(domain);
      } else if (!domain.equals(url.getHost())) { // Host cookie but host does not match
        AppLogger.warn("CookieUtils", "Host cookie is specified, but host doesn't match specified url: domain=" + domain +
            ", url=" + url);
      }
    }

    String path = cookie.getPath();
    if (path != null) { // Optional Path
      cookieHeader.append("; Path=");
      cookieHeader.append(path);
    }

    if (cookie.getSecure()) {
      cookieHeader.append("; Secure");
    }

    return cookieHeader.toString();
  }

  public static Map<String, String> parseCookies(
      final CookieManager cookieManager,
      final String url) {

    // CookieManager returns all cookies for the URL as one "a=1; b=2" string, or null when there
    // are none, which gives an empty map.
    final String cookieStr = cookieManager.getCookie(url);
    final Map<String, String> cookies = new HashMap<String, String>();

    if (cookieStr == null) {
      return cookies;
    }

    // Each entry splits at its first '=', so a value may contain '=' (such as base64 padding). A
    // bare name maps to an empty value.
    final String[] cookiePairs = cookieStr.split(";");
    for (final String keyvalue : cookiePairs) {
      final String[] pair = keyvalue.split("=", 2);

      if (pair.length == 1) {
        cookies.put(pair[0].trim(), "");
      }
      // A repeated name keeps the value of its last occurrence, since later puts overwrite earlier
      // ones.
      if (pair.length == 2) {
        cookies.put(pair[0].trim(), pair[1].trim());
      }
    }
    return cookies;
  }

  public static void clearCookies(String url) {
    final CookieManager cookieManager = CookieManager.getInstance();

    AppLogger.verbose("CookieUtils", "cookies pre: " + cookieManager.getCookie(url));

    final Map<String, String> cookies = CookieUtils.parseCookies(cookieManager, url);

    // Clear all cookies ...
    for (final String key : cookies.keySet()) {
      // Each cookie is rewritten with an expiry in the past, and removeExpiredCookie below then
      // purges them, so this step must come first.
      final String setCookie = key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT";
      cookieManager.setCookie(url, setCookie);
    }
    cookieManager.removeExpiredCookie();

    AppLogger.verbose("CookieUtils", "cookies post: " + cookieManager.getCookie(url));
  }

  public static void syncCookies(String url, List<HttpCookie> cookies) {
    // Iterate through the returned cookies collection and populate into the standard system cookie store
    CookieManager cookieManager = CookieManager.getInstance();
    for (HttpCookie cookie : cookies) {
      String cookieString = buildCookieHeader(Uri.parse(url), cookie);
      cookieManager.setCookie(url, cookieString);
      AppLogger.verbose("CookieUtils", "adding cookie to CookieManager: " + url + ", " + cookieString);
    }
    // Flushes the CookieManager's in-memory cookies to storage after all the writes.
    CookieSyncManager.getInstance().sync();
  }

  public static void storeCookies(String url, List<HttpCookie> cookies, PersistentCookieStore cookieStore) {
    // The loop only logs; the whole list is added in one call below, and a malformed URL stores
    // nothing and only prints the trace.
    for (HttpCookie cookie : cookies) {
      AppLogger.verbose("CookieUtils", "adding cookie to PersistentCookieStore: " + cookie);
    }
    URI uri;
    try {
      uri = new URI(url);
      cookieStore.addCookies(uri, cookies);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
  }

  public static void expireCookies(String url, PersistentCookieStore cookieStore) {
    URI uri = null;
    List<HttpCookie> cookies = null;
    try {
      uri = new URI(url);
      cookies = cookieStore.get(uri);
    } catch (URISyntaxException e) {
      // On a malformed URL nothing is expired.
      e.printStackTrace();
      return;
    }
    AppLogger.verbose("CookieUtils", "cookies pre: " + cookies);

    String host = Uri.parse(url).getHost();
    // Changes max age on the cookies returned by the store for this URL; only those whose domain
    // equals the host exactly are touched.
    for (HttpCookie cookie : cookies) {
      if (domainMatches(cookie, host)) {
        cookie.setMaxAge(0);
      }
    }

    AppLogger.verbose("CookieUtils", "cookies post: " + cookieStore.getCookies());
  }

  /**
   * Plain string equality with no suffix or dot handling: domain ".example.com" does not match
   * host "example.com", and a null domain never matches.
   */
  private static boolean domainMatches(HttpCookie cookie, String host) {
    String domain = cookie.getDomain();
    if (domain == null) {
      return false;
    }
    if (host.equals(domain)) {
      return true;
    }
    return false;
  }
}
