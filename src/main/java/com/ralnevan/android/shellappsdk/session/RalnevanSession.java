/*
 * Holds one process-wide session: identifiers, cookie, user agent, a request counter and the
 * session state, created lazily by getInstance. On creation it registers itself with a
 * LifecycleObserver, and detach undoes that. initialize reports onInitialize once and onLoad on
 * every call. The tracking listener hears about each new non-null tracking cookie, including one
 * set before the listener was registered.
 */
package com.ralnevan.android.shellappsdk.session;

import android.content.Context;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.lifecycle.LifecycleObserver;
import com.ralnevan.android.shellappsdk.util.AppLogger;

public class RalnevanSession {

	private ServerConfig dataStore;
	private SessionState sessionState;
	private String sessionId = null;
	private String trackingCookie = null;
	private String deviceId = null;
	/**
	 * Incremented by nextRequestId, so the first ID handed out is "1".
	 */
	private long requestCounter = 0;
	private String userAgent = null;
	private String userId = null;
	private String clientId = null;
	private String gcmSenderId = null;
	private boolean initialized = false;
	private LifecycleEventListener lifecycleEventListener = null;
	private TrackingEventListener trackingEventListener = null;
	private LifecycleObserver lifecycleObserver;
	/**
	 * Kept for the life of the process. detach does not clear it.
	 */
	private static RalnevanSession instance = null;
	
	/**
	 * The context is handed to the LifecycleObserver, which receives this session.
	 */
	private RalnevanSession(final Context context) {
		dataStore = new ServerConfig();
		sessionState = new SessionState();
		lifecycleObserver = new LifecycleObserver(context);
		lifecycleObserver.addSession(this);
	}
	
	/**
	 * Synchronized so only one instance is ever built. Contexts passed on later calls are ignored.
	 */
	public static synchronized RalnevanSession getInstance(final Context context) {
		if (instance == null) {
			instance = new RalnevanSession(context);
		}
		return instance;
	}
	
	public void detach() {
		lifecycleObserver.removeSession(this);
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public ServerConfig getDataStore() {
		return dataStore;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void clearSessionId() {
		this.sessionId = null;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * The value is stored only after validateUserAgent returns.
	 */
	public void setUserAgent(String userAgent) {
		UserAgentConfig.getInstance().validateUserAgent(userAgent);
		this.userAgent = userAgent;
	}

	public void clearDeviceId() {
		this.deviceId = null;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Notifies only when the new cookie is non-null and differs from the old one. For example,
	 * setting "a" twice notifies once, and setting null clears it silently.
	 */
	public void setTrackingCookie(String trackingCookie) {
		final String previousCookie = this.trackingCookie;
		this.trackingCookie = trackingCookie;
		if (this.trackingCookie != null && !this.trackingCookie.equals(previousCookie)) {
			if (trackingEventListener != null) {
				trackingEventListener.onTrackingCookieEstablished();
			}
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Not synchronized, so concurrent callers could read the same value.
	 */
	public String nextRequestId() {
		requestCounter += 1;
		return String.valueOf(requestCounter);
	}

	/**
	 * Still returns null after logging the error.
	 */
	public String getUserAgent() {
		if (userAgent == null) {
			AppLogger.error("RalnevanSession", "User-Agent is not set!");
		}
		return this.userAgent;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public String getTrackingCookie() {
		return trackingCookie;
	}
	
	/**
	 * The flag makes onInitialize fire only on the first call, while onLoad fires on every call,
	 * including the first.
	 */
	public void initialize() {
		if (!initialized) {
			initialized = true;
			if (lifecycleEventListener != null) {
				lifecycleEventListener.onInitialize();
			}
		}
		if (lifecycleEventListener != null) {
			lifecycleEventListener.onLoad();
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void setLifecycleEventListener(LifecycleEventListener lifecycleEventListener) {
		this.lifecycleEventListener = lifecycleEventListener;
	}

	/**
	 * A listener set after a cookie exists is notified at once, so it does not miss the cookie.
	 */
	public void setTrackingEventListener(TrackingEventListener trackingEventListener) {
		this.trackingEventListener = trackingEventListener;
		if (trackingCookie != null) {
			if (this.trackingEventListener != null) {
				this.trackingEventListener.onTrackingCookieEstablished();
			}
		}
	}
}
