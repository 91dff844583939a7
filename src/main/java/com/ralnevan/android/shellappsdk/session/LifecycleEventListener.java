package com.ralnevan.android.shellappsdk.session;

public interface LifecycleEventListener {
	void onInitialize();

	void onLoad();
}
