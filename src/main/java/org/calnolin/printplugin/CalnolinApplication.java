/*
 * Holds app-wide state for the print plugin: the default preferences, the managed-configuration
 * bundle in restrictions, and a flag for a failed native library load. onCreate loads the native
 * library first. If that fails, it may post an installation-failed notification, and then it
 * returns before doing anything else. Otherwise, in the main process only, it migrates old
 * preference values, sets analytics defaults, schedules the rating task and picks which
 * share-to-print activity is enabled. Every process that gets past the library load then reads
 * restrictions and installs the RxJava error handler. The EULA methods share the "eula_2.10"
 * preference, where 1 means accepted and 2 means declined.
 */
package org.calnolin.printplugin;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Iterator;
import java.util.Locale;

import timber.log.Timber;

import application.AppBase;
import app.ui2.AppRestrictions;
import app.ui2.NotificationHelper;
import app.ui2.NotificationParams;
import app.ui2.RatingStartupTask;
import handlers.DefaultHandler;

public class CalnolinApplication extends AppBase {
    /**
     * Set only in onCreate, when loading the native library throws; it stays false otherwise.
     */
    public boolean nativeLibraryFailed = false;
    /**
     * Assigned in onCreate, so every method that reads it needs onCreate to have run first.
     */
    public SharedPreferences preferences;
    /**
     * One instance is shared by all callers, and getRestrictions and onCreate replace its bundle
     * in place, so a reference held elsewhere sees the latest read.
     */
    public final AppRestrictions restrictions = new AppRestrictions();

    /**
     * With an en-US locale, the query begins "?lang=en&region=US&app=mps&app_ver=2.19.7&mfr=" and
     * is followed by the manufacturer and page.
     */
    public static String buildUrl(String baseUrl, String page) {
        // The locale parts and the page are appended as given. For page "faq" the string ends with
        // "&mfr=", then Build.MANUFACTURER, then "&page=faq".
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("?lang=");
        sb.append(Locale.getDefault().getLanguage());
        sb.append("&region=");
        sb.append(Locale.getDefault().getCountry());
        sb.append("&app=mps");
        sb.append("&app_ver=2.19.7");
        sb.append("&mfr=");
        sb.append(Build.MANUFACTURER);
        sb.append("&page=");
        sb.append(page);
        return sb.toString();
    }

    public static void savePromptForRating(Context context, int i) {
        // Uses apply, so the disk write finishes later, but a read right after in this process
        // already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.preference_key_prompt_for_rating), i).apply();
    }

    public final AppRestrictions getRestrictions() {
        Context context = getApplicationContext();
        AppRestrictions restrictions = this.restrictions;
        // Re-reads the managed restrictions from RestrictionsManager on every call instead of
        // returning the bundle read at startup.
        restrictions.bundle = ((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        return restrictions;
    }

    public final boolean isEulaAccepted() {
        // A preinstalled, never-updated system app counts as accepted without any stored answer.
        // Otherwise only a stored 1 counts; 0 (never asked) and 2 (declined) do not.
        return isSystemApp() || this.preferences.getInt("eula_2.10", 0) == 1;
    }

    public final boolean shouldShowEula() {
        int i = this.preferences.getInt("eula_2.10", 0);
        long j = this.preferences.getLong("eula_decline_time", 0L);
        // Shown when the EULA is not accepted and this is not a system app, and it was either
        // never declined (time 0) or declined more than 1000 ms ago. Declining at time t and
        // checking at t+500 gives false; checking at t+1500 gives true again.
        return i != 1 && !isSystemApp() && (j == 0 || System.currentTimeMillis() - j > 1000);
    }

    // A preinstalled system app that has not been updated
    public final boolean isSystemApp() {
        int flags = getApplicationInfo().flags;
        // Needs the 1 bit set and the 0x80 bit clear. Flags 0x1 give true, while 0x81 and 0x0 both
        // give false.
        return (flags & 0x80) == 0 && (flags & 1) != 0;
    }

    /**
     * The hidden developer switch that AboutUsActivity turns on and off.
     */
    public final boolean isEngineeringMode() {
        return this.preferences.getBoolean("engineering_mode_key", false);
    }

    /**
     * Whether the user has been asked about analytics (Analytics.saveOptIn records the answer).
     */
    public final boolean isAnalyticsOptInKnown() {
        // Only a stored 1 counts as known, and setAnalyticsKnown is what writes that value.
        return this.preferences.getInt(getString(R.string.calnolin_preference_key__analytics_optin_known), 0) == 1;
    }

    public final void setAnalyticsKnown() {
        this.preferences.edit().putInt(getString(R.string.calnolin_preference_key__analytics_optin_known), 1).apply();
    }

    /**
     * Without the "display over other apps" permission, the print service cannot show its
     * dialogs and shows toasts instead.
     */
    public static boolean isOverlayPermissionMissing(Context context) {
        return !Settings.canDrawOverlays(context);
    }

    public static boolean shouldRequestOverlay(Context context) {
        // Returns exactly what isOverlayPermissionMissing returns.
        return isOverlayPermissionMissing(context);
    }

    /**
     * A dialog that a service (not an activity) shows must be an overlay window.
     */
    public static void setOverlayWindowType(Context context, Window window) {
        // Activity windows keep their own type. Only windows of services and other non-activity
        // contexts become overlay windows, and those need the permission that
        // isOverlayPermissionMissing checks.
        if (!(context instanceof android.app.Activity)) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
    }

    /**
     * The device's features, by the names the print library uses ("WiFiDirect").
     */
    public final Capabilities getCapabilities() {
        return new Capabilities(getPackageManager());
    }

    public static final class Capabilities {
        private final PackageManager packageManager;

        Capabilities(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        public boolean isSupported(String feature) {
            // Only "WiFiDirect" can give true, and only when the package manager reports the Wi-Fi
            // Direct feature. Any other name gives false.
            return "WiFiDirect".equals(feature) && packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        }
    }

    public final boolean isLegacyEulaAccepted() {
        // Checks only the older "eula_2.3" and "eula_2.5" keys, where 1 means accepted; it never
        // reads "eula_2.10".
        return isSystemApp() || this.preferences.getInt("eula_2.3", 0) == 1 || this.preferences.getInt("eula_2.5", 0) == 1;
    }

    public final void setEulaAccepted(boolean z) {
        // Accepting stores 1 and resets the decline time to 0. Declining stores 2 and the current
        // time, which shouldShowEula uses to hold the prompt back for one second.
        this.preferences.edit().putInt("eula_2.10", z ? 1 : 2).putLong("eula_decline_time", z ? 0L : System.currentTimeMillis()).apply();
        if (z) {
            // On acceptance, collection is turned on for the EULA screen, and then the queued
            // events and screens are either sent or dropped.
            Analytics instance = Analytics.getInstance(getApplicationContext());
            instance.setCollectionEnabled("eulaScreen", true);
            // When the analytics preference is on, each queued event and then each queued screen
            // is logged in queue order before both queues are emptied. When it is off, the queues
            // are emptied without sending anything.
            if (this.preferences.getBoolean(getString(R.string.calnolin_preference_key__analytics_enabled), false)) {
                Iterator<Analytics.PendingEvent> it = instance.pendingEvents.iterator();
                while (it.hasNext()) {
                    Analytics.PendingEvent next = it.next();
                    instance.logEvent(next.params, next.name);
                }
                Iterator<Analytics.PendingScreen> it2 = instance.pendingScreens.iterator();
                while (it2.hasNext()) {
                    Analytics.PendingScreen next2 = it2.next();
                    instance.logScreen(next2.activity, next2.screenName);
                }
                instance.pendingEvents.clear();
                instance.pendingScreens.clear();
                return;
            }
            instance.pendingEvents.clear();
            instance.pendingScreens.clear();
        }
    }

    @Override
    public final void onCreate() {
        boolean isMainProcess;
        super.onCreate();
        Timber.i("onCreate() %s: 2.19.7", getClass());
        // Must be set before anything reads preferences, including the isEulaAccepted call further
        // down.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // If this library fails to load, the app sets nativeLibraryFailed and skips all of the
            // remaining startup work.
            System.loadLibrary("wfds");
        } catch (UnsatisfiedLinkError unused) {
            this.nativeLibraryFailed = true;
            // A status of 0 means Google Play Services are available
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) != ConnectionResult.SUCCESS) {
                Uri parse = Uri.parse("https://printservice.example/print-from-android");
                Intent data = new Intent(Intent.ACTION_VIEW).setData(parse);
                data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions.
                // UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead
                // of creating a second one.
                PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 0, data, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean booleanValue = preferences.getBoolean(getString(R.string.calnolin_preference_key__installation_failed_notification_shown), false);
                // The first failure notification goes to the high channel. Once the shown flag is
                // stored, later ones use the default channel.
                String channelId = booleanValue ? "channel_id_default" : "channel_id_high";
                NotificationParams notificationParams = new NotificationParams();
                // A fixed id makes a repeat notification replace the earlier one rather than add
                // another.
                notificationParams.id = 1004;
                notificationParams.title = getString(R.string.installation_failed_notification_title);
                notificationParams.text = getString(R.string.installation_failed_notification_message);
                notificationParams.channelId = channelId;
                notificationParams.contentIntent = activity;
                NotificationHelper.showNotification(getApplicationContext(), new NotificationParams(notificationParams));
                if (!booleanValue) {
                    preferences.edit().putBoolean(getString(R.string.calnolin_preference_key__installation_failed_notification_shown), true).apply();
                }
            }
            // Returning here skips the main-process migration, the restrictions read and the
            // RxJava error handler, so restrictions.bundle is only filled when getRestrictions is
            // called.
            return;
        }
        // isMainProcess stays false if this pid is not in the list, so migration runs only in the process
        // named exactly "org.calnolin.printplugin".
        Iterator<ActivityManager.RunningAppProcessInfo> it = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();
        while (true) {
            if (!it.hasNext()) {
                isMainProcess = false;
                break;
            }
            ActivityManager.RunningAppProcessInfo next = it.next();
            if (next.pid == android.os.Process.myPid()) {
                isMainProcess = TextUtils.equals("org.calnolin.printplugin", next.processName);
                break;
            }
        }
        if (isMainProcess) {
            SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences2.edit();
            Object accountingEnabled = preferences2.getAll().get(getString(R.string.calnolin_preference_key__accounting_enabled));
            // A String value becomes a boolean: "yes" gives true and any other string gives false.
            // Values that are not strings are left as they are.
            if (accountingEnabled instanceof String) {
                edit.putBoolean(getString(R.string.calnolin_preference_key__accounting_enabled), TextUtils.equals((String) accountingEnabled, "yes"));
            }
            // Each of these settings is reset to the first entry of its values array when it is
            // missing or stored as a non-string type. Existing strings are kept.
            if (!(preferences2.getAll().get(getString(R.string.calnolin_preference_key__duplex)) instanceof String)) {
                edit.putString(getString(R.string.calnolin_preference_key__duplex), getResources().getStringArray(R.array.calnolin_duplexPrefsValues)[0]);
            }
            if (!(preferences2.getAll().get(getString(R.string.calnolin_preference_key__color)) instanceof String)) {
                edit.putString(getString(R.string.calnolin_preference_key__color), getResources().getStringArray(R.array.calnolin_colorPrefsValues)[0]);
            }
            if (!(preferences2.getAll().get(getString(R.string.calnolin_preference_key__orientation)) instanceof String)) {
                edit.putString(getString(R.string.calnolin_preference_key__orientation), getResources().getStringArray(R.array.calnolin_orientationPrefsValues)[0]);
            }
            if (!(preferences2.getAll().get(getString(R.string.calnolin_preference_key__quality_document)) instanceof String)) {
                edit.putString(getString(R.string.calnolin_preference_key__quality_document), getResources().getStringArray(R.array.calnolin_qualityPrefsValues)[0]);
            }
            if (!(preferences2.getAll().get(getString(R.string.calnolin_preference_key__quality_photo)) instanceof String)) {
                edit.putString(getString(R.string.calnolin_preference_key__quality_photo), getResources().getStringArray(R.array.calnolin_qualityPrefsValues)[0]);
            }
            Object pin = preferences2.getAll().get(getString(R.string.calnolin_preference_key__pin));
            Object pinPrintEnabled = preferences2.getAll().get(getString(R.string.calnolin_preference_key__pinprint_enabled));
            // Either a Boolean pin or a String pin-print flag is enough for both keys to be
            // removed together.
            if ((pin instanceof Boolean) || (pinPrintEnabled instanceof String)) {
                edit.remove(getString(R.string.calnolin_preference_key__pin));
                edit.remove(getString(R.string.calnolin_preference_key__pinprint_enabled));
            }
            // All migration edits share one editor and are committed together by this single
            // apply.
            edit.apply();
            // Without EULA acceptance, the analytics opt-in is saved as false.
            if (!isEulaAccepted()) {
                Analytics.getInstance(getApplicationContext()).saveOptIn(false);
            }
            // Collection is switched off at each main-process start; setEulaAccepted later turns
            // it on for the EULA screen.
            Analytics.getInstance(getApplicationContext()).setCollectionEnabled(null, false);
            AppServiceHolder.getService(this, new RatingStartupTask(this, 1));
            ComponentName componentName2 = new ComponentName(this, ShareToPrintActivity.class);
            ComponentName componentName3 = new ComponentName(this, getPackageName() + ".ShareToPrintWithoutOfficeActivity");
            Context applicationContext = getApplicationContext();
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
                Timber.i("Google Play Service is available");
                FirebaseCrashlytics.getInstance().log("Google Play Service is available");
                // DONT_KILL_APP keeps the running process alive. Exactly one of the two share
                // targets is ever left enabled.
                getPackageManager().setComponentEnabledSetting(componentName2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(componentName3, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else {
                FirebaseCrashlytics.getInstance().log("Google Play Service is not available");
                getPackageManager().setComponentEnabledSetting(componentName2, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(componentName3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }
        // Runs in every process that loaded the native library, so processes other than the main
        // one also get the restrictions bundle.
        Context applicationContext2 = getApplicationContext();
        AppRestrictions restrictions = this.restrictions;
        restrictions.bundle = ((RestrictionsManager) applicationContext2.getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        // Installed last, so it is never installed when the library load fails. Errors that RxJava
        // cannot deliver to a subscriber go to DefaultHandler.
        RxJavaPlugins.setErrorHandler(new DefaultHandler());
    }
}
