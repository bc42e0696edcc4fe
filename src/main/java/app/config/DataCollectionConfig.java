/*
 * Decides once, at construction, whether data collection starts enabled, and keeps that answer
 * next to the publisher passed in. A flag stored in device-protected shared preferences wins.
 * Failing that, a boolean in the application's manifest meta-data is used. Failing both, the value
 * is true. The result is a final field, so an existing instance never sees later changes to either
 * source.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

public final class DataCollectionConfig {

  public final Publisher collector;
  public final boolean dataCollectionEnabled;

  public DataCollectionConfig(Context context, String persistenceKey, Publisher collector) {
    // The preferences are read through device-protected storage, so the same file can be reached
    // before the user unlocks the device as well as after.
    context = ContextCompat.createDeviceProtectedStorageContext(context);
    SharedPreferences prefs =
        context.getSharedPreferences(
            "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
    this.collector = collector;

    // default to true in all other cases
    boolean enabled = true;
    // The contains check is needed because getBoolean with a default of true cannot tell a stored
    // true from a missing key. A missing key has to fall through to meta-data, while a stored
    // false has to win.
    if (prefs.contains("firebase_data_collection_default_enabled")) {
      enabled =
          prefs.getBoolean("firebase_data_collection_default_enabled", /*default=*/ true);
    } else {
      // preferences do not contain our flag so check application meta-data
      try {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
          // If the package lookup throws NameNotFoundException, the exception is swallowed and the
          // value stays true.
          ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA);

          if (applicationInfo != null && applicationInfo.metaData != null) {
            // Bundle.getBoolean returns false for a missing key, so this containsKey check is what
            // keeps the default true when the key is absent.
            if (applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
              enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
            }
          }
        }
      } catch (PackageManager.NameNotFoundException e) {

      }
    }
    dataCollectionEnabled = enabled;
  }

}
