/*
 * Receives Google Cloud Messaging intents and turns message intents into status-bar notifications.
 * onHandleIntent sorts each intent by message type. For ordinary messages, a registered client
 * gets the first chance to consume it, then a listener, and otherwise showNotification builds one
 * from the payload. showNotification uses a custom layout, found by resource name, when one is
 * available, and may download an icon before posting. postNotification lets the client adjust the
 * notification and then posts it. Client and listener are static, so every instance and the static
 * showNotification share them.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * The name passed to super names the worker thread the IntentService runs onHandleIntent on.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Posts nothing when the app's icon can't be found. It can run on the main thread or on a
	 * worker thread, and BitmapDownloadTask.start adapts the icon download to whichever thread it
	 * is.
	 */
	public static void showNotification(Context context, Intent intent) {
		// Application name
		CharSequence appName = "";
		
		// SmallIcon
		int smallIcon = 0;

		// If the package lookup fails, smallIcon stays 0, so the check below makes the method
		// return without posting.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			appName = pm.getApplicationLabel(appInfo);
			if(appName == null) {
				appName = "";				
			}
			smallIcon = appInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Retrieve notification message from intent
		RemoteNotificationPayload payload = RemoteNotification
				.extractPayloadFromIntent(intent);
		// The ticker and the body text are both the payload's message.
		String ticker = payload.getMessage();
		String message = payload.getMessage();

		// A notification needs a small icon, and an id of 0 means none was found.
		if (smallIcon <= 0) {
			return; // No icon to use
		}

		int icon = smallIcon;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, ticker, when);

		// Create launch intent containing the message and its extras
		Intent openIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		// The launch intent carries the message as a string and the extras map flattened into one
		// JSON string under "extras".
		openIntent.putExtra("message", payload.getMessage());

		Map<String, String> extras = payload.getExtras();
		try {
			JSONObject json = new JSONObject();

			Iterator<String> it = extras.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				json.put(key, extras.get(key));
			}
			openIntent.putExtra("extras", json.toString());
		} catch (JSONException je) {
			je.printStackTrace();
		}

		// The request code comes from the clock, so each notification gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT then cannot overwrite the extras of earlier notifications that share
		// the same launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// defaults 0 turns off default sound, vibration and lights. Auto-cancel removes the
		// notification when it is tapped.
		notification.defaults = 0;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = contentIntent;

		// Create we content view for the repackaged notification.
		final Context fctx = context;
		final RemoteNotificationPayload fPayload = payload;
		final Notification fNotification = notification;
		final Intent fIntent = intent;
		final int fSmallIcon = icon;

		// Notification template
		final int notificationImageId = context.getResources().getIdentifier(
				"ralnevan_sas_notification_image", "id",
				context.getPackageName());
		final int notificationTitleId = context.getResources().getIdentifier(
				"ralnevan_sas_notification_title", "id",
				context.getPackageName());
		final int notificationTextId = context.getResources().getIdentifier(
				"ralnevan_sas_notification_text", "id", context.getPackageName());
		final int notificationTimeId = context.getResources().getIdentifier(
				"ralnevan_sas_notification_time", "id", context.getPackageName());
		final int notificationLayoutId;
		final String notificationTime;
		// With the largeIcon style, the time uses the locale's default short date-time format.
		// Otherwise it uses a fixed US clock format, for example "3:07 PM".
		if ("largeIcon".equals(payload.getStyle())) {
			notificationLayoutId = context.getResources().getIdentifier(
					"ralnevan_sas_notification_largeicon", "layout",
					context.getPackageName());
			notificationTime = DateFormat.getInstance().format(new Date());
		} else {
			notificationLayoutId = context.getResources().getIdentifier(
					"ralnevan_sas_notification_normal", "layout",
					context.getPackageName());
			notificationTime = new SimpleDateFormat("h:mm a", Locale.US)
					.format(new Date(System.currentTimeMillis()));
		}

		// Add notification text and icon for > 2.2 notifications; otherwise
		// use default.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
				&& (notificationLayoutId > 0)
				&& (notificationImageId > 0)
				&& (notificationTitleId > 0)
				&& (notificationTextId > 0)
				&& (notificationTimeId > 0)
				&& (((fPayload.getIconUrl() != null) && (fPayload.getIconUrl()
						.length() > 0)) || "largeIcon".equals(payload
						.getStyle()))) {
			// Reached only on Gingerbread or later, when all five template resources exist and
			// there is either an icon URL or the largeIcon style. Otherwise the standard layout
			// below is used.
			final RemoteViews views = new RemoteViews(context.getPackageName(),
					notificationLayoutId);
			views.setTextViewText(notificationTitleId, appName);
			views.setTextViewText(notificationTextId, message);
			views.setTextViewText(notificationTimeId, notificationTime);
			fNotification.contentView = views;

			// With an icon URL, posting waits for the download callback. A failed download, which
			// gives a null bitmap, falls back to the app icon. On a worker thread, such as
			// onHandleIntent's, the download runs there, so the notification is posted before the
			// wake lock is released.
			if ((fPayload.getIconUrl() != null)
					&& (fPayload.getIconUrl().length() != 0)) {
				(new BitmapDownloadTask() {
					@Override
					protected void onBitmapDownloaded(Bitmap icon) {
						// views belongs to fNotification, so the image set here appears in the
						// notification that is posted next.
						if (icon != null) {
							views.setImageViewBitmap(notificationImageId, icon);
						} else {
							views.setImageViewResource(notificationImageId,
									fSmallIcon);
						}
						postNotification(fctx, fPayload.getCollapseKey(),
								fNotification, fIntent);
						return;
					}
				}).start(payload.getIconUrl());
				// The callback does the posting, so returning here keeps the notification from
				// being posted twice.
				return;
			} else {
				// The largeIcon style without a URL shows the app icon in the template's image
				// slot.
				views.setImageViewResource(notificationImageId, smallIcon);
			}
		} else {
			notification.setLatestEventInfo(context, appName, message,
					contentIntent);
		}
		postNotification(context, payload.getCollapseKey(), notification,
				intent);
	}

	/**
	 * A registered listener replaces the default notification entirely.
	 */
	private void dispatchIntent(Intent intent) {
		// Reading the static field once keeps the null check and the call on the same listener,
		// even if the setter runs meanwhile.
		RemoteNotificationListener listener = notificationListener;
		if (listener != null) {
			listener.handleReceive(this, intent);
		} else {
			showNotification(this, intent);
		}
	}

	private static class BitmapDownloadTask extends
			AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Any failure leaves bm null: a bad URL, a connection error, or a stream BitmapFactory
			// can't decode. A URL that isn't http or https fails the cast below and is caught by
			// the general catch.
			Bitmap bm = null;
			HttpURLConnection httpConn = null;
			try {
				URL aURL = new URL(params[0]);
				URLConnection conn = aURL.openConnection();
				httpConn = (HttpURLConnection) conn;
				httpConn.setDoInput(true);
				httpConn.connect();
				InputStream is = httpConn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (MalformedURLException e) {
				AppLogger.error("GcmIntentService",
						"Image URL is malformed: " + params[0]);
				e.printStackTrace();
			} catch (Exception e) {
				AppLogger.error("GcmIntentService",
						"Image not found at URL: " + params[0]);
				e.printStackTrace();
			} finally {
				// Disconnecting in finally releases the connection on success and on every caught
				// failure.
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
			return bm;
		}

		/**
		 * On the main thread, execute moves the network work off the UI thread, and the result
		 * comes back through onPostExecute. On any other thread, the download runs inline and the
		 * callback fires before start returns.
		 */
		void start(String url) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				execute(url);
			} else {
				onBitmapDownloaded(doInBackground(url));
			}
		}

		/**
		 * Hook for subclasses: it receives the bitmap, or null on failure.
		 */
		protected void onBitmapDownloaded(Bitmap result) {
			// Default - do nothing.
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			onBitmapDownloaded(result);
		}
	}

	/**
	 * null means no client or listener is registered. The setters replace the shared value for all
	 * later intents.
	 */
	private static RemoteNotificationClient notificationClient = null;
	private static RemoteNotificationListener notificationListener = null;

	public static void setNotificationClient(RemoteNotificationClient client) {
		notificationClient = client;
	}

	public static void setNotificationListener(
			RemoteNotificationListener listener) {
		notificationListener = listener;
	}

	/**
	 * The collapse key is used as the tag with a fixed id. A later message with the same collapse
	 * key therefore replaces the earlier notification, while different keys show side by side.
	 */
	private static void postNotification(Context context,
			String collapseKey, Notification notification, Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteNotificationClient client = notificationClient;
		if (client != null) {
			client.tweakNotification(notification, context, intent);
			AppLogger
					.verbose("GcmIntentService",
							"RemoteNotificationClient.tweakNotification is invoked:"
									+ notification + ":" + client + ":"
									+ context + ":" + intent);
		}

		// Post notification with collapse key as tag and 1 as ID.
		mNotificationManager.notify(collapseKey, 1, notification);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AppLogger.info("GcmIntentService", "Received Intent: "
				+ intent.toString());
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents without extras are ignored, but they still reach the wake-lock release below.
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				AppLogger.error("GcmIntentService",
						"Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				AppLogger.info("GcmIntentService",
						"Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// handleMessage returning true consumes the message. False, or no client at all,
				// falls through to the listener or the default notification.
				RemoteNotificationClient client = notificationClient;
				if (client != null && client.handleMessage(this, intent)) {
					AppLogger
							.verbose("GcmIntentService",
									"RemoteNotificationClient.handleMessage is invoked and returns true:"
											+ client + ":" + this + ":" + intent);
				} else {
					dispatchIntent(intent);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
