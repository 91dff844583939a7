package com.ralnevan.android.shellappsdk.session;

public interface TrackingEventListener {
	void onTrackingCookieEstablished();
}
