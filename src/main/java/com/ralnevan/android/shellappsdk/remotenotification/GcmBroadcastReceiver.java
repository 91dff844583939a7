package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM pushes and hands them to GcmIntentService under a partial wake lock, which the
 * service releases through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.ralnevan.android.shellappsdk.wakelockid";
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName()));

		synchronized (activeWakeLocks) {
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(service) != null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "ralnevan:gcm");
				wl.setReferenceCounted(false);
				wl.acquire(WAKE_LOCK_TIMEOUT);
				activeWakeLocks.put(id, wl);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Releases the wake lock taken for this intent. Returns false, doing nothing, when the intent
	 * carries no lock or its lock is already gone.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (activeWakeLocks) {
			PowerManager.WakeLock wl = activeWakeLocks.get(id);
			if (wl == null) {
				return false;
			}
			wl.release();
			activeWakeLocks.remove(id);
			return true;
		}
	}
}
