/*
 * Rebuilds a printer's capabilities so the print dialog preselects the media size and duplex mode
 * last stored for that printer, unless the user's preferences override them. Job options per
 * printer live in one JSON object in default shared preferences, keyed by printer local id and
 * accessed through JobOptionsStore. applyJobOptions changes a printer only when its stored options
 * hold both Duplex and MediaSize. Resolutions, minimum margins and colour modes are copied with
 * their existing defaults.
 */
package org.calnolin.printplugin;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.calnolin.printlibrary.MediaSizeMappings;

/**
 * Apply job options for Android Framework.
 */
public final class PrinterOptionsApplier {

    PrintService printService;
    SharedPreferences preferences;
    JobOptionsStore jobOptionsStore;
    MediaSizeMappings mediaSizeMappings;

    public PrinterOptionsApplier(final PrintService printService) {
        this.printService = printService;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(printService);
        this.jobOptionsStore = new JobOptionsStore(this.preferences);
        this.mediaSizeMappings = MediaSizeMappings.getInstance(printService);
    }

    @SuppressWarnings("ConstantConditions")
    public PrinterInfo applyJobOptions(PrinterInfo info) {
        if (info != null && info.getId() != null && info.getCapabilities() != null) {
            final String key = info.getId().getLocalId();
            final Map<String, String> jobOptions = jobOptionsStore.getJobOptions(key);
            if (jobOptions.containsKey("Duplex") &&
                    jobOptions.containsKey("MediaSize")) {
                final PrinterCapabilitiesInfo capabilities = info.getCapabilities();
                final PrintAttributes.MediaSize defaultMediaSize = capabilities.getDefaults().getMediaSize();
                final PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(info.getId());
                PrintAttributes.MediaSize optionsMediaSize;

                // When the user changed the media size preference, an empty preference sets
                // useDefaultMediaSize. Otherwise the flag is set only when the preference maps to
                // a size this printer lists.
                if (isMediaSizeChangedByUser()) {
                    String userMediaSize = preferences.getString(
                            printService.getString(R.string.calnolin_preference_key__media_size),
                            null);

                    boolean useDefaultMediaSize;
                    if (userMediaSize != null && userMediaSize.isEmpty()) {
                        useDefaultMediaSize = true;
                    } else {
                        PrintAttributes.MediaSize userMediaSize2 = mediaSizeMappings.getMediaSize(userMediaSize);
                        useDefaultMediaSize = userMediaSize2 != null ? capabilities.getMediaSizes().contains(userMediaSize2) : false;
                    }

                    if (useDefaultMediaSize) {
                        optionsMediaSize = defaultMediaSize;
                    } else {
                        optionsMediaSize = mediaSizeMappings.getMediaSize(jobOptions.get("MediaSize"));
                    }
                } else {
                    // Without a user change, the stored MediaSize string is mapped through
                    // MediaSizeMappings.
                    optionsMediaSize = mediaSizeMappings.getMediaSize(jobOptions.get("MediaSize"));
                }

                // Every supported size is re-added. If optionsMediaSize is null or not listed, the
                // printer's own default size is marked default instead.
                if (optionsMediaSize == null || !capabilities.getMediaSizes().contains(optionsMediaSize)) {
                    optionsMediaSize = defaultMediaSize;
                }
                for (PrintAttributes.MediaSize mediaSize : capabilities.getMediaSizes()) {
                    builder.addMediaSize(mediaSize, mediaSize.equals(optionsMediaSize));
                }

                // Each resolution keeps the printer's own default.
                for (PrintAttributes.Resolution resolution : capabilities.getResolutions()) {
                    builder.addResolution(resolution, resolution.equals(
                            capabilities.getDefaults().getResolution()));
                }

                builder.setMinMargins(capabilities.getMinMargins());

                builder.setColorModes(capabilities.getColorModes(),
                        capabilities.getDefaults().getColorMode());

                // Duplex modes exist from API 23 (M). On older versions the capabilities carry no
                // duplex data.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int duplex;
                    // If the user changed duplex and the printer supports that preference, the
                    // printer's default is kept. Otherwise the stored Duplex string is parsed as
                    // the mode: "2" becomes DUPLEX_MODE_LONG_EDGE. A non-numeric value throws
                    // NumberFormatException.
                    if (isDuplexChangedByUser() && isDuplexPreferenceSupported(capabilities)) {
                        duplex = capabilities.getDefaults().getDuplexMode();
                    } else {
                        duplex = Integer.parseInt(jobOptions.get("Duplex"));
                    }
                    builder.setDuplexModes(capabilities.getDuplexModes(), duplex);
                }

                PrinterInfo.Builder infoBuilder = new PrinterInfo.Builder(info);
                infoBuilder.setCapabilities(builder.build());
                info = infoBuilder.build();
            }
        }
        return info;
    }

    /**
     * Reads false when the flag was never written.
     */
    final boolean isDuplexChangedByUser() {
        return preferences.getBoolean(printService.getString(R.string.calnolin_preference_key__duplex_changed_by_user), false);
    }

    final boolean isMediaSizeChangedByUser() {
        return preferences.getBoolean(printService.getString(R.string.calnolin_preference_key__media_size_changed_by_user), false);
    }

    @SuppressWarnings("ConstantConditions")
    final boolean isDuplexPreferenceSupported(PrinterCapabilitiesInfo printerCapabilitiesInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (getDuplexPreference() & printerCapabilitiesInfo.getDuplexModes()) != 0;
        } else {
            return false;
        }
    }

    /**
     * Compares the stored string with entries 1 and 2 of calnolin_duplexPrefsValues, so that array
     * needs at least three entries. Any other value, including null when unset, gives
     * DUPLEX_MODE_NONE.
     */
    final int getDuplexPreference() {
        String value;
        value = preferences.getString(printService.getString(R.string.calnolin_preference_key__duplex), null);
        final String[] values = printService.getResources().getStringArray(R.array.calnolin_duplexPrefsValues);

        if (TextUtils.equals(values[1], value)) {
            return PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        } else if (TextUtils.equals(values[2], value)) {
            return PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
        } else {
            return PrintAttributes.DUPLEX_MODE_NONE;
        }
    }

    final class JobOptionsStore {

        private SharedPreferences preferences;
        /**
         * In-memory copy of all printers' options, loaded once. putJobOptions updates it before
         * writing preferences.
         */
        private JSONObject storedOptions;

        JobOptionsStore(SharedPreferences preferences) {
            this.preferences = preferences;
            try {
                // A missing key reads as "{}". If the stored text does not parse, storedOptions
                // stays null. getJobOptions then returns empty maps and putJobOptions does
                // nothing.
                storedOptions = new JSONObject(this.preferences.getString("preference_key__stored_job_options", "{}"));
            } catch (JSONException ex) {
            }
        }

        /**
         * Returns null when o is null, or when key is absent or does not hold an object.
         */
        private JSONObject getJobOptionsObject(JSONObject o, @NonNull String key) {
            JSONObject resultObject = null;
            if (o != null) {
                try {
                    resultObject = o.getJSONObject(key);
                } catch (JSONException ex) {
                }
            }
            return resultObject;
        }

        /**
         * Returns every value of this printer's object as a string. An unknown printer gives an
         * empty map, never null.
         */
        public Map<String, String> getJobOptions(@NonNull String key) {
            Map<String, String> resultMap = new HashMap<>();
            JSONObject o = getJobOptionsObject(storedOptions, key);
            if (o != null) {
                Iterator iterator = o.keys();
                while (iterator.hasNext()) {
                    String k = (String) iterator.next();
                    try {
                        resultMap.put(k, o.getString(k));
                    } catch (JSONException ex) {
                    }
                }
            }
            return resultMap;
        }

        /**
         * Replaces the printer's whole option object rather than merging into it. Preferences are
         * written only when the serialized text changed.
         */
        public void putJobOptions(@NonNull String key, @NonNull Map<String, String> newOptions) {
            if (storedOptions != null) {
                String oldValue = storedOptions.toString();
                JSONObject options = new JSONObject();
                Iterator iterator = newOptions.keySet().iterator();
                try {
                    while (iterator.hasNext()) {
                        String optionKey = (String) iterator.next();
                        options.put(optionKey, newOptions.get(optionKey));
                    }
                    storedOptions.put(key, options);
                } catch (JSONException ex) {
                }
                if (!storedOptions.toString().equals(oldValue)) {
                    preferences.edit().putString("preference_key__stored_job_options", storedOptions.toString()).apply();
                }
            }
        }
    }
}
