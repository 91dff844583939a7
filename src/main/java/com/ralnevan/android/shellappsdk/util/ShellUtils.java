/*
 * Static helpers for the SDK's web and auth flow. They build an intent URI for the client, an
 * origin string, and an HS256-signed JWT that carries a request. They also convert between query
 * strings, JSONObject and maps, build request headers and OAuth-style error JSON, and recognize
 * the client's intent and custom URL schemes. buildIntentUri and isRalnevanScheme are a pair: the
 * first puts the client id in the host and the scheme marker in the fragment, and the second
 * accepts exactly that shape.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.ClientCredentials;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellUtils {

  /**
   * Shared charset for every string-to-byte conversion here and in JWT, so signing input and
   * secrets encode the same way.
   */
  public static final Charset utf8 = Charset.forName("UTF-8");

  /**
   * The client id becomes the host and the fragment carries "scheme=ralnevan-client;", which is the
   * intent form that isRalnevanScheme accepts.
   */
  public static Uri buildIntentUri(RalnevanContext context, RalnevanSession session) {
    final String clientId = session.getClientId();
    final String packageName = context.getAppIdentity().getPackageName();
    return new Uri.Builder()
        .scheme("intent")
        .authority(clientId)
        .encodedFragment("Intent;scheme=ralnevan-client;package=" + packageName + ";end").build();
  }

  public static String getOrigin(Uri url) {
    return url.getScheme() + "://" + url.getAuthority();
  }

  public static String buildSignedJwt(RalnevanContext context, RalnevanSession session, JSONObject request) {
    ClientCredentials credentials = context.getCredentials();
    // The header's kid is the credentials' client id while sub is the session's client id. The
    // HS256 header is what JWT.sign requires, and the checked exceptions are rethrown unchecked.
    try {
      JSONObject header = new JSONObject();
      header.put("alg", "HS256");
      header.put("kid", credentials.getClientId());
      JSONObject claimsSet = new JSONObject();
      claimsSet.put("jti", session.nextRequestId());
      claimsSet.put("iss", context.getAppIdentity().getPackageName());
      claimsSet.put("aud", session.getDataStore().getConnectOrigin());
      claimsSet.put("sub", session.getClientId());
      claimsSet.put("iat", context.getCurrentTimeSeconds());
      claimsSet.put("request", request);
      byte[] secret = credentials.getClientSecret().getBytes(utf8);
      JWT jwt = new JWT(header, claimsSet);
      return jwt.sign(secret);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    } catch (JWT.FormatException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getLastElement(List<String> path) {
    if (path == null) {
      return null;
    }
    // An empty list gives index -1, so get throws IndexOutOfBoundsException; only a null list
    // returns null.
    int last = path.size() - 1;
    return path.get(last);
  }

  public static Map<String, String> parseQuery(String queryString) {
    Map<String, String> query = new HashMap<String, String>();
    List<Pair<String, String>> kvs = UrlUtil.parseQueryString(queryString);
    // When a key repeats in the query, the last pair in the parsed list wins.
    for (Pair<String, String> pair : kvs) {
      query.put(pair.getFirst(), pair.getSecond());
    }
    return query;
  }

  // NOTE: This map might not be sorted on its keys.
  public static Map<String, String> jsonToMap(JSONObject json) {
    String value;
    Map<String, String> result = new HashMap<String, String>();
    Iterator iter = json.keys();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      try {
        // Each value is read through getString, so every value ends up as a string in the map.
        value = json.getString(key);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      result.put(key, value);
    }
    return result;
  }

  public static HttpRequest buildRequestHeaders(RalnevanSession session, HttpClient client) {
    String userAgent = session.getUserAgent();

    // Only the two headers are set; the caller adds URL, method and body.
    HttpRequest request = new HttpRequest();
    request.addHeader("User-Agent", userAgent);
    request.addHeader("X-Requested-With", UserAgentConfig
        .getInstance().getXRequestedWithHttpClient());
    return request;
  }

  public static JSONObject buildErrorJson(String error, String errorDescription) {
    JSONObject errorJson = new JSONObject();
    try {
      errorJson.put("error", error);
      errorJson.put("error_description", errorDescription);
      return errorJson;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static JSONObject mapToJson(Map<String, String> map) {
    return new JSONObject(map);
  }

  public static void appendQueryParams(Uri.Builder uriBuilder, Map<String, String> params) {
    for (Map.Entry<String, String> param : params.entrySet()) {
      // appendQueryParameter encodes each key and value, so the map must hold raw, unencoded
      // strings.
      uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
    }
  }

  /**
   * pageUrl is compared with the URI host, so callers pass a host or client id, not a full URL. A
   * null fragment is rejected before contains is called.
   */
  public static boolean isRalnevanScheme(String pageUrl, Uri url) {
    // Check for "intent:" scheme.
    // Example "intent:" scheme:
    // "intent://DM41/#Intent;scheme=ralnevan-client;package=<client_id>;end"
    if ("intent".equals(url.getScheme())
        && pageUrl.equals(url.getHost())
        && url.getFragment() != null
        && url.getFragment().contains("scheme=ralnevan-client;")) {
      return true;
    }
    // Check for "ralnevan-client:" scheme.
    // Example "ralnevan-client:" scheme:
    // "ralnevan-client://DM41
    else if ("ralnevan-client".equals(url.getScheme())
        && pageUrl.equals(url.getHost())) {
      return true;
    }
    return false;
  }

}
