/*
 * Wraps Firebase Analytics and Crashlytics behind one instance built on the application context.
 * logEvent, logEventWithParam and logScreen send straight to Firebase once the application reports
 * the EULA accepted. Until then they store each call as a PendingEvent or PendingScreen, in lists
 * this class only adds to. The static helpers turn printer info and job states into short strings
 * for event values, and the opt-in choice lives in default shared preferences under resource-named
 * keys.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;

import timber.log.Timber;

/**
 * Manages Firebase analytics, queuing events and screens while the application is not ready
 */
public final class Analytics {

    /**
     * Event name and params held until sending is allowed.
     */
    public final class PendingEvent {
        public final String name;
        public final Bundle params;

        public PendingEvent(String eventName, Bundle eventValues) {
            this.name = eventName;
            this.params = eventValues;
        }
    }

    /**
     * Activity and screen name held until screen logging is allowed.
     */
    public final class PendingScreen {
        public final Activity activity;
        public final String screenName;

        public PendingScreen(Activity object, String screen) {
            this.activity = object;
            this.screenName = screen;
        }
    }

    /**
     * putValue fills only valuesById, while toString prints both maps, e.g. "{1=a}, {}".
     */
    public static final class DualMap {
        @SuppressLint("UseSparseArrays")
        public final HashMap valuesById = new HashMap();

        @SuppressLint("UseSparseArrays")
        public final HashMap extras = new HashMap();

        public final void putValue(Integer id, String val) {
            valuesById.put(id, val);
        }

        @Override
        public final String toString() {
            return valuesById.toString() + ", " + extras.toString();
        }
    }

    /**
     * Media type names by their id
     */
    public static final LinkedHashMap mediaTypeById = new LinkedHashMap();

    /**
     * Short codes for MIME types
     */
    public static final HashMap<String, Integer> mimeTypeCodes = new HashMap<String, Integer>() {
        {
            // describePrinter writes these codes in place of MIME type strings.
            put("application/msword", 1);
            put("application/vnd.ms-powerpoint", 2);
            put("application/vnd.ms-excel", 3);
            put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", 4);
            put("application/vnd.openxmlformats-officedocument.presentationml.presentation", 5);
            put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 6);
            put("application/pdf", 7);
            put("application/postscript", 8);
            put("application/PCLm", 9);
            put("text/plain", 10);
            put("text/html", 11);
            put("image/gif", 12);
            put("image/bmp", 13);
            put("image/jpeg", 14);
            put("image/tiff", 15);
            put("image/png", 16);
            put("image/x-portable-pixmap", 17);
            put("image/hpimage", 18);
            put("image/", 19);
            put("image/pwg-raster", 20);
            put("image/pdf", 21);
            put("image/*", 22);
            put("application/vnd.hp-PCL", 23);
            put("application/vnd.hp-PCLXL", 24);
        }
    };

    /**
     * Created once by getInstance with the application context, so context is never an Activity.
     * logEvent, logEventWithParam and logScreen cast it to CalnolinApplication.
     */
    public static Analytics instance;
    public final FirebaseAnalytics firebaseAnalytics;
    public final Context context;
    public final SharedPreferences preferences;
    public final ArrayList pendingEvents;
    public final ArrayList pendingScreens;

    public Analytics(Context context) {
        Timber.d("Analytics enabled=%s", Boolean.TRUE);

        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        pendingEvents = new ArrayList();
        pendingScreens = new ArrayList();
        // create media type mapping
        for (Map.Entry<String, Integer> es : CalnolinJobOptions.MEDIA_TYPE_MAPPING.entrySet()) {
            // Inverts MEDIA_TYPE_MAPPING into the shared static map, id to name. If two names
            // share an id, the later one in iteration order wins, and each new instance rewrites
            // the same entries.
            mediaTypeById.put(es.getValue(), es.getKey());
        }
    }

    /**
     * Maps null, empty and "job-failed" to "unknown" and returns any other state as given, e.g.
     * "completed" stays "completed".
     */
    public static String normalizeJobState(String jobState) {
        if ((jobState != null) && (jobState.equals("job-failed"))) {
            jobState = "unknown";
        }

        return TextUtils.isEmpty(jobState) ? "unknown" : jobState;
    }

    /**
     * Returns the Bonjour manufacturer when present and non-empty, otherwise "unknown"; info
     * itself must be non-null.
     */
    public static String getManufacturer2(CalnolinPrinterInfo info) {
        if (info.getBonjourInfo() != null) {
            if (!TextUtils.isEmpty(info.getBonjourInfo().getManufacturer())) {
                return info.getBonjourInfo().getManufacturer();
            }
        }

        return "unknown";
    }

    public static String describeModel(CalnolinPrinterInfo info) {
        // hasCertification guarantees that when getCalnolinCertification is empty, Bonjour info is
        // non-null and has a certified version, so the fallback below cannot hit null. Example
        // results: "<model>, <certification>", or "<model>, NULL" without one.
        if (hasCertification(info)) {
            final String CERTIFIED = TextUtils.isEmpty(info.getCalnolinCertification())
                    ? info.getBonjourInfo().getCertifiedVersion()
                    : info.getCalnolinCertification();

            return info.getModelName() + ", " + CERTIFIED;
        }

        return info.getModelName() + ", NULL";
    }

    /**
     * Summarize the trays, supported MIME type codes, finishings and capacities of the printer
     */
    public static String describePrinter(CalnolinPrinterInfo info) {
        int inputs = 0;
        int outputs = 0;

        List inputTray = info.getInputTray();
        if( inputTray != null ) {
            inputs = inputTray.size();
        }

        List outputTray = info.getOutputTray();
        if( outputTray != null ) {
            outputs = outputTray.size();
        }
        // Builds eight fields joined by " | ": input tray count, output tray count, MIME codes,
        // finishing count, then four values as info returns them. A null list counts as 0.
        // Example: 2 input trays, 1 output tray, types pdf and jpeg and no finishings begin "2 | 1
        // | 7, 14 | 0 | ".
        final StringBuilder CAPABILITIES = new StringBuilder()
            .append(inputs).append(" | ")
            .append(outputs).append(" | ");

        // "F" stays when the printer lists no MIME types.
        String mimeTypeIds = "F";
        List<String> mimeTypes = info.getMimeTypes();

        if( mimeTypes != null && !mimeTypes.isEmpty() ) {
            mimeTypeIds = "";

            for( String type : mimeTypes ) {
                // Each code is followed by ", ", and the last pair is cut off below. A type
                // missing from mimeTypeCodes appends "null", since StringBuilder writes a null
                // Integer that way.
                mimeTypeIds = new StringBuilder(mimeTypeIds).append(mimeTypeCodes.get(type)).append(", ").toString();
            }

            if( mimeTypeIds.length() > 2 ) {
                mimeTypeIds = mimeTypeIds.substring(0, mimeTypeIds.length() - 2);
            }
        }

        CAPABILITIES.append(mimeTypeIds).append(" | ");

        // finishings
        int finishings = 0;
        List finisherList = info.getFinishings();
        if (finisherList != null) {
            finishings = finisherList.size();
        }
        CAPABILITIES.append(finishings).append(" | ");

        CAPABILITIES.append(info.getMultipleDocHandlingSupported()).append(" | ");
        CAPABILITIES.append(info.getMaxCapacityInputTray()).append(" | ");
        CAPABILITIES.append(info.getMaxCapacityOutputTray()).append(" | ");
        CAPABILITIES.append(info.getFinishingsColSupported());

        return CAPABILITIES.toString();
    }

    /**
     * True when either the Calnolin certification or the Bonjour certified version is non-empty.
     */
    public static boolean hasCertification(CalnolinPrinterInfo info) {
        return (!TextUtils.isEmpty(info.getCalnolinCertification())) ||
                ((info.getBonjourInfo() != null) && (!TextUtils.isEmpty(info.getBonjourInfo().getCertifiedVersion())));
    }

    /**
     * Who handed a document to the app: the sending app's package when Android reports it, else
     * the authority of the document's content URI, else "unknown".
     */
    public static String getReferrer(Activity activity, Uri contentUri) {
        Uri referrer = activity.getReferrer();
        if (referrer != null && !TextUtils.isEmpty(referrer.getHost())) {
            return referrer.getHost();
        }
        if (contentUri != null && !TextUtils.isEmpty(contentUri.getAuthority())) {
            return contentUri.getAuthority();
        }
        return "unknown";
    }

    public static Analytics getInstanceFromApplication(Application application) {
        return getInstance(application.getApplicationContext());
    }

    /**
     * Creates the instance on the first call only; later calls return it whatever context they
     * pass.
     */
    public static Analytics getInstance(Context c) {
        if (instance == null) {
            instance = new Analytics(c.getApplicationContext());
        }

        return instance;
    }

    /**
     * Collection ends up following the preference read at the start, not isOptedIn. The settings
     * event is sent only when the call opts in while the stored flag is still false.
     */
    public final void setCollectionEnabled(String source, boolean isOptedIn) {
        final String key = context.getString(R.string.calnolin_preference_key__analytics_enabled);
        boolean isEnabled = preferences.getBoolean(key, false);

        if (isOptedIn && !isEnabled) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);

            final Bundle bundle = new Bundle();

            bundle.putString("analytics", "optOut");
            bundle.putString("opt_out_source", source);
            logEvent(bundle, "settings");
        }

        enableCollection(isEnabled);
    }

    /**
     * Applies one flag to both Firebase Analytics and Crashlytics collection.
     */
    private void enableCollection(boolean isEnabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled);

        // trigger Crashlytics collection flag
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            crashlytics.setCrashlyticsCollectionEnabled(isEnabled);
        }
    }

    /**
     * Before EULA acceptance the event is queued with its params, which may be null, as in
     * registerPrinter's call.
     */
    public final void logEvent(Bundle params, String event) {
        if (((CalnolinApplication) context).isEulaAccepted()) {
            firebaseAnalytics.logEvent(event, params);
        } else {
            PendingEvent pendingEvent = new PendingEvent(event, params);

            pendingEvents.add(pendingEvent);
        }
    }

    /**
     * Same gating as logEvent, with a one-entry bundle built from paramName and eventValue.
     */
    public final void logEventWithParam(String event, String paramName, String eventValue) {
        Bundle bundle = new Bundle();

        bundle.putString(paramName, eventValue);

        if (((CalnolinApplication) context).isEulaAccepted()) {
            firebaseAnalytics.logEvent(event, bundle);
        } else {
            PendingEvent pendingEvent = new PendingEvent(event, bundle);

            pendingEvents.add(pendingEvent);
        }
    }

    /**
     * screenName serves as both screen name and class override, and before acceptance the activity
     * reference is held in pendingScreens.
     */
    public final void logScreen(Activity activity, String screenName) {
        if (((CalnolinApplication) context).isEulaAccepted()) {
            firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);
        } else {
            PendingScreen pendingScreen = new PendingScreen(activity, screenName);

            pendingScreens.add(pendingScreen);
        }
    }

    /**
     * Writes the choice and marks it known with 1, as two separate asynchronous apply calls.
     */
    public final void saveOptIn(boolean userOptedIn) {
        final SharedPreferences preferences = this.preferences;
        final Context context = this.context;

        preferences.edit()
                .putBoolean(
                        context.getString(R.string.calnolin_preference_key__analytics_enabled),
                        userOptedIn
                )
                .apply();
        preferences.edit()
                .putInt(
                        context.getString(R.string.calnolin_preference_key__analytics_optin_known),
                        1
                )
                .apply();
    }
}
