package jp.obtarel.nbpfshellappsdk.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * The client class to send HTTP request.
 */
public class HttpClient {
    /**
     * Sent only when the request itself set no User-Agent.
     */
    private static final String DEFAULT_USER_AGENT = String.format("ralnevan-http-client/%s", "1.3.2");
    
    private int retryCount = 5;
    private int maxConnections = 10;
    private int connectTimeout = 30000;
    private int readTimeout = 10000;
    private SSLSocketFactory sslSocketFactory = null;
    private String userAgent = DEFAULT_USER_AGENT;
    private String baseUrl = "";
    private Context context = null;
    
    private Map<String, String> defaultHeaders = null;
    /**
     * Keys are held weakly, so a collected Context drops its list. Tasks are held by WeakReference
     * and never kept alive here.
     */
    private final Map<Context,List<WeakReference<HttpTask>>> activeRequests;

	/**
	 * Constructor for HttpClient.
	 */
	public HttpClient() {
		defaultHeaders = createDefaultHeaders();
		activeRequests = new WeakHashMap<Context,List<WeakReference<HttpTask>>>();
		configureKeepAlive();
    }

	/**
	 * Create the default headers.
	 * @return headers The default headers map.
	 */
	private static Map<String,String> createDefaultHeaders() {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Accept", "application/json");
		headers.put("Accept-Charset", "utf-8");
		return headers;
    }

	/**
	 * Disables keep-alive on API level 8 and below.
	 */
	private void configureKeepAlive() {
		// Build.VERSION.SDK is the API level as a string. This system property affects every
		// HttpURLConnection in the process.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.FROYO) {
		    System.setProperty("http.keepAlive", "false");
		}
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setCookieStore(CookieStore cookieStore) {
		setCookieStoreWithPolicy(cookieStore, null);
	}

	public void setCookieStoreWithPolicy(CookieStore cookieStore,
			CookiePolicy policy) {    
        CookieManager manager = new CookieManager(cookieStore, policy);
        // This replaces the process-wide cookie handler, so it affects all HttpURLConnections, not
        // just this client. A null policy makes CookieManager accept cookies only from the
        // original server.
        CookieHandler.setDefault(manager);
	}

	public void execute(HttpRequest request, ResponseHandler responseHandler) {
        Map<String, Object> connHandler = request.openConnection(baseUrl, sslSocketFactory);
        // Null means openConnection failed. The failure goes straight to onFailureWithBody on the
        // calling thread, with no onStart or finish callback.
        if (connHandler == null) {
        	if (responseHandler != null) {
        		responseHandler.onFailureWithBody(new IllegalStateException("Could not create respone handler!"), null);
        	}
        	return;
        }
        HttpURLConnection conn = (HttpURLConnection) connHandler.get("connection");
        
        String body = (String) connHandler.get("body");
        if (conn != null) {
            // Default headers are applied after the request's own headers, only where the request
            // set none, so an Accept or Accept-Charset the request set is kept.
            for (String field : defaultHeaders.keySet()) {
                if (conn.getRequestProperty(field) == null) {
                    conn.setRequestProperty(field, defaultHeaders.get(field));
                }
            }
            
            if (conn.getRequestProperty("User-Agent") == null) {
            	conn.setRequestProperty("User-Agent", getUserAgent());
            }
            conn.setConnectTimeout(getConnectTimeout());
            conn.setReadTimeout(getReadTimeout());
        }
        
        HttpTask task = new HttpTask(this, conn, responseHandler, request, body);
        // Tasks are tracked only when a context is set.
        if (context != null) {
        	List<WeakReference<HttpTask>> list = getActiveRequests().get(context);
        	if (list  == null) {
        		list = new LinkedList<WeakReference<HttpTask>>();
        		getActiveRequests().put(context, list);
        	}
        	list.add(new WeakReference<HttpTask>(task));
        }
        
        // Every execute prunes collected or finished tasks from all lists. An emptied list stays
        // in the map until its Context is collected.
        for (Context ctx: getActiveRequests().keySet()) {
        	Iterator<WeakReference<HttpTask>> it = getActiveRequests().get(ctx).iterator();
        	while (it.hasNext()) {
        		HttpTask activeTask = it.next().get();
        		if (activeTask == null || activeTask.getStatus() == AsyncTask.Status.FINISHED) {
        			it.remove();
        		}
        	}
        }
        
        // AsyncTask.execute must be called on the main thread, and each task runs only once.
        task.execute();
    }

	/**
	 * Get the connection time out of this instance.
	 * @return The milliseconds of timeout for connection
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Set the base URL of this client
	 * @param baseUrl The base URL to set
	 */
	public void setBaseUrl(String baseUrl) {
		// A null base URL becomes "", so the request URL is just the path suffix plus the query.
		this.baseUrl  = baseUrl == null ? "" : baseUrl;
		
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Get the milliseconds of read timeout of this instance.
	 * @return The milliseconds of read timeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	public Map<Context,List<WeakReference<HttpTask>>> getActiveRequests() {
		return activeRequests;
	}
	
}
