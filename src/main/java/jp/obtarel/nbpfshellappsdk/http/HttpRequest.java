/*
 * Holds the settings for one HTTP call, namely method, headers, query parameters, path suffix,
 * body and redirect flag, and turns them into an HttpURLConnection. openConnection joins the base
 * url, suffix and encoded query, opens the connection, applies the settings and headers, and
 * returns a map holding "connection" and, for a POST or PUT with a body, "body"; the body is not
 * written here. Any exception thrown after the url string is built is printed and null is
 * returned, which HttpClient.execute reports as a failure.
 */
package jp.obtarel.nbpfshellappsdk.http;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.obtarel.nbpfshellappsdk.http.util.NameValuePair;

/**
 * The class which expose methods for the user to set the HTTP request setting.
 */
public class HttpRequest implements Serializable {

	/**
	 * Kept as a list, so a repeated name adds one more query pair instead of replacing the earlier
	 * one.
	 */
	private ArrayList<NameValuePair<String, String>> params = new ArrayList<NameValuePair<String, String>>();
    /**
     * ConcurrentHashMap rejects null keys and values, so addHeader with a null throws at once.
     */
    private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
    private String method;
    private String body;
    
    private boolean followRedirects = true;

	private String pathSuffix = "";

	/**
	 * Create a URL-encoded query string from the params of this request.
	 * @return The query string of this instance.
	 * @throws UnsupportedEncodingException When UTF-8 is not supported.
	 */
	private String encodeParams() throws UnsupportedEncodingException {
		// Needs at least one param: with none, deleteCharAt(-1) would throw, so openConnection
		// calls this only for a non-empty list. For params (q, "a b") and (n, "1") it yields
		// "q=a+b&n=1", because URLEncoder turns a space into "+".
		StringBuilder encodedParams = new StringBuilder();
		for (NameValuePair<String, String> param : params) {
			String encodedName = URLEncoder.encode(param.getName(), "UTF-8");
			// A null name or value makes URLEncoder throw NullPointerException, which leaves
			// openConnection, whose try here catches only UnsupportedEncodingException.
			String encodedValue = URLEncoder.encode(param.getValue(), "UTF-8");
			encodedParams.append(encodedName).append("=").append(encodedValue).append("&");
		}
		// Remove last &
		encodedParams.deleteCharAt(encodedParams.length() - 1);
		return encodedParams.toString();
	}

	public String getPathSuffix() {
		return pathSuffix;
	}

	public Map<String, Object> openConnection(String baseUrl, SSLSocketFactory sslSocketFactory) {
        // The url is plain concatenation, base + suffix, then "?" + query when there are params,
        // so any slashes must already be in baseUrl or pathSuffix.
        StringBuffer urlBuffer = new StringBuffer(baseUrl);
        urlBuffer.append(pathSuffix);
		
		if ((params != null) && (params.size() != 0)) {
			urlBuffer.append("?");
			try {
				urlBuffer.append(encodeParams());
			} catch (UnsupportedEncodingException e) {
				//should never happen
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}
        
        Map<String, Object> resultMap = null;
        try {
            URI uri = new URI(urlBuffer.toString());
            HttpURLConnection conn;
            // A relative url has no scheme, so getScheme() returns null here; the
            // NullPointerException is caught below and the result is null.
            if ((sslSocketFactory != null) &&
                (uri.getScheme().equalsIgnoreCase("https"))) {
            	conn = (HttpsURLConnection) uri.toURL().openConnection();
            	((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
            } else {
            	conn = (HttpURLConnection)uri.toURL().openConnection();
            }

            conn.setInstanceFollowRedirects(followRedirects);

            conn.setDoInput(true);
            // Caching is off for every request, whatever the method.
            conn.setUseCaches(false);
            // setRequestMethod throws ProtocolException, an IOException, for a method the
            // connection does not accept, so the result is null.
            conn.setRequestMethod(getMethod());

            if (headers != null) {
	            for (String key : headers.keySet()) {
	                conn.setRequestProperty(key, headers.get(key));                
	            }
	        }

            // The map is created only after every step above has succeeded, so a partial setup
            // never returns a connection.
            resultMap = new HashMap<String, Object>();
            resultMap.put("connection", conn);
            // The raw field is compared case-sensitively, so a lower-case "post", or a body on any
            // other method, does not enable output, and HttpTask writes nothing.
            if ("POST".equals(method) || "PUT".equals(method)) {
				if (body != null && body.length() != 0) {
					conn.setDoOutput(true);
					resultMap.put("body", body);
				}
			} else {
				// GET and other methods explicitly turn output off, whatever body was set.
				conn.setDoOutput(false);
			}
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }


	public void setBody(String body) {
		this.body = body;
	}

	public void addParam(String key, String value) {
		this.params.add(new NameValuePair<String, String>(key, value));
	}
	
	public void setFollowRedirects(boolean follow) {
		this.followRedirects = follow;
	}

	public ArrayList<NameValuePair<String, String>> getParams() {
		return params;
	}

	public void setPathSuffix(String pathSuffix) {
		this.pathSuffix = pathSuffix;
	}

	/**
	 * A header set again under the same key replaces the earlier value.
	 */
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public String getMethod() {
        // An unset method counts as GET here, but the POST/PUT check in openConnection reads the
        // field, not this getter.
        if (method == null) {
            return "GET";
        }
        return method;
    }

	public void setMethod(String method) {
		this.method = method;
	}

}
