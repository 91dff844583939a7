/*
 * Fetches the Google Play advertising id once and keeps it in static fields for later reads.
 * cacheAsync makes sure the blocking lookup runs off the main thread: it uses an AsyncTask when
 * called on the main looper and runs inline otherwise, then calls the callback. cacheAdId builds
 * the singleton, whose constructor first checks the manifest for Play Services metadata and then
 * queries AdvertisingIdClient. The id is stored only when it is non-null and limit-ad-tracking is
 * off. The static cached flag and id are read and written through class-synchronized methods.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdIdHelper {

  /**
   * Created by the first getInstance call; later calls return it and ignore their Context, so
   * adInfo is looked up only once per process.
   */
  private static AdIdHelper instance;

  private static boolean cached;
  private static String cachedAdId;

  private AdvertisingIdClient.Info adInfo = null;

  private AdIdHelper(Context context) {
    initClient(context);
  }

  public static AdIdHelper getInstance(Context c) {
    if (instance == null) {
      instance = new AdIdHelper(c);
    }
    return instance;
  }

  public static void cacheAsync(final Context context, final AdIdCallback callback) {
    // AdvertisingIdClient throws IllegalStateException when called on the main thread, so
    // main-thread callers are moved to a background task.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(final Void... params) {
          cacheAdId(context);
          return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
          super.onPostExecute(aVoid);
          // onPostExecute runs back on the main thread, so the callback fires there after the
          // lookup finishes.
          callback.onFinished();
        }
      }.execute();
    } else {
      // Already off the main thread: the blocking lookup runs inline and the callback fires on the
      // calling thread.
      cacheAdId(context);
      callback.onFinished();
    }
  }


  /**
   * Sets the flag even when adId is null, and cacheAdId then stops retrying.
   */
  public synchronized static void setCachedAdId(String adId) {
    cached = true;
    cachedAdId = adId;
  }

  private static void cacheAdId(Context context) {
    // A failed attempt leaves cached false, so a later call tries again, but it reuses the
    // singleton's adInfo from its first construction.
    if (!isCached()) {
      AdIdHelper helper = getInstance(context);
      String adId = helper.getAdId();
      boolean limitAdTracking = helper.isAdTrackingLimited();
      // A null adInfo yields a null id and a limited flag of true, so the id is not cached in
      // either case.
      if (adId == null || limitAdTracking) {
        AppLogger.error("AnalyticsEvent", "Did not cache advertising id.");
      } else {
        setCachedAdId(adId);
      }
    }

  }

  public synchronized static boolean isCached() {
    return cached;
  }

  public interface AdIdCallback {
    void onFinished();
  }

  public synchronized static String getCachedAdId() {
    return cachedAdId;
  }

  /**
   * The RuntimeExceptions thrown here propagate out of the constructor and getInstance, so missing
   * Play Services metadata fails the caller instead of leaving adInfo null.
   */
  private void initClient(Context context) {
    PackageManager packageManager = context.getPackageManager();
    if (packageManager == null) {
      throw new RuntimeException("Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
    }

    String packageName = context.getPackageName();

    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

      if (applicationInfo == null) {
        throw new RuntimeException("Invalid ApplicationInfo");
      }

      if (applicationInfo.metaData == null) {
        throw new RuntimeException("Could not find meta data for Google Play Services");
      }

      if (applicationInfo.metaData.get("com.google.android.gms.version") == null) {
        throw new RuntimeException("Could not find meta data for Google Play Services");
      }

      AppLogger.verbose("AdIdHelper", "Found meta data for Google Play Services");
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Exception while searching for Google Play Services meta data: " + e.getMessage());
    }

    // Each caught failure is logged and leaves adInfo null, which the two getters below treat as
    // no id and limited tracking.
    try {
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (IllegalStateException illegalState) {
      AppLogger.warn("AdIdHelper", "indicating this method was called on the main thread: ", illegalState);
    } catch (GooglePlayServicesRepairableException recoverable) {
      AppLogger.warn("AdIdHelper", "there was a recoverable error connecting to Google Play Services: ", recoverable);
    } catch (IOException io) {
      AppLogger.warn("AdIdHelper", "signaling connection to Google Play Services failed: ", io);
    } catch (GooglePlayServicesNotAvailableException notInstalled) {
      AppLogger.warn("AdIdHelper", "Google Play is not installed on this device: ", notInstalled);
    }

  }

  public String getAdId() {
    if (adInfo != null) {
      return adInfo.getId();
    } else {
      return null;
    }
  }

  public boolean isAdTrackingLimited() {
    if (adInfo != null) {
      return adInfo.isLimitAdTrackingEnabled();
    } else {
      // With no info, tracking is reported as limited, so cacheAdId does not store anything.
      return true;
    }
  }

}
