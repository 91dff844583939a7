/*
 * Registers the app with Google Cloud Messaging on a background thread and keeps the registration
 * ID in private SharedPreferences, together with the app version code. getRegistrationId returns
 * an empty string when nothing is stored or the stored version differs, which signals that
 * register must be called again. register reports the outcome to a callback on the main thread.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.io.IOException;

public class GcmRegistrar {
	private RalnevanContext ralnevanContext;

	public GcmRegistrar(RalnevanContext ralnevanContext) {
		this.ralnevanContext = ralnevanContext;
	}

	/**
	 * Called from the background thread of register. The synchronous commit is finished before the
	 * success callback runs.
	 */
	private void saveRegistrationId(String registrationId) {
		final SharedPreferences prefs = this.getPreferences();
		//Save the app version and registration Id
		int appVersion = this.ralnevanContext.getAppIdentity().getVersionCode();
		AppLogger.verbose("GcmRegistrar", "Saving regId on app version "
				+ appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id",
				registrationId);
		editor.putInt("app_version", appVersion);
		editor.commit();
	}

	private SharedPreferences getPreferences() {
		return this.ralnevanContext.getAppContext().getSharedPreferences(
				"com.ralnevan.android.shellappsdk.storage.gcm", Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		final SharedPreferences prefs = this.getPreferences();
		final String registrationId = prefs.getString(
				"registration_id", "");
		// A missing key gives the empty-string default, which is the same not-registered answer.
		if (registrationId.isEmpty()) {
			AppLogger.verbose("GcmRegistrar", "Registration not found.");
			return "";
		}
		// A registration ID saved under another app version is not returned.
		int registeredVersion = prefs.getInt(
				"app_version", Integer.MIN_VALUE);
		int currentVersion = this.ralnevanContext.getAppIdentity().getVersionCode();
		if (registeredVersion != currentVersion) {
			AppLogger.verbose("GcmRegistrar", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Failures are returned from doInBackground as values instead of thrown, so that they reach
	 * the callback. null means success.
	 */
	@SuppressWarnings("unchecked")
	public void register(final String senderId, final RegistrationCallback callback) {
		(new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... params) {
				if (senderId == null) {
					return new IllegalArgumentException("senderId is null");
				} else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(GcmRegistrar.this.ralnevanContext.getAppContext()) != ConnectionResult.SUCCESS) {
					return new UnsupportedOperationException("Google Play Services unavailable");
				}
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(GcmRegistrar.this.ralnevanContext.getAppContext());
					// A blocking network call, which is why it runs in doInBackground.
					String regid = gcm.register(senderId);
					saveRegistrationId(regid);
				} catch (IOException e) {
					// Only IOException and SecurityException are turned into callback failures.
					return e;
				} catch (SecurityException e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Throwable error) {
				// onPostExecute runs on the main thread, so both callback methods run there.
				notifyCallback(error);
			};
			
			protected void notifyCallback(Throwable error) {
				if (error == null) {
					callback.onSuccess();
				} else {
					callback.onFailure(error);
				}
			}
		}).execute();
	}

	public static interface RegistrationCallback {
		public void onSuccess();
		
		public void onFailure(Throwable error);
	}
}
