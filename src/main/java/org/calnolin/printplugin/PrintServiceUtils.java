/*
 * Static helpers for a print service: permission and API-level checks, Bluetooth and location
 * state, flags and counters kept in default SharedPreferences, intent launching, and charset
 * lookup and validation. Most preference helpers read or write one boolean or int under a key
 * taken from string resources, so each reader and writer pair stays in step only through that
 * shared resource key. Three setters do nothing below Android Q, so on those versions their
 * readers return the false default. Print-service state comes from PrintManager on API 33 and
 * later, and below that from Settings.Secure fields read by reflection.
 */
package org.calnolin.printplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

import app.ui2.LocationSettingsResultListener;

public final class PrintServiceUtils {

    public static final String TAG = "PrintServiceUtils";

    /**
     * Reads the flag that setLocationMessageAcknowledged writes; false until that setter has run.
     */
    public static boolean areLocationMessagesEnabled(Context context) {
        String key = context.getString(R.string.preference_key_location_message_item_ok_pressed);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Checks fine location on every API level.
     */
    public static boolean isFineLocationDenied(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Always false below Q, whatever the grant; from Q on it makes the same check as
     * isFineLocationDenied.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isFineLocationDeniedOnQ(Context context) {
        return isAndroidQOrLater() && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only on API 31 or later with both BLUETOOTH_SCAN and BLUETOOTH_CONNECT denied; if
     * either one is granted it returns false.
     */
    public static boolean isBluetoothPermissionDenied(Context context) {
        return isAndroidSOrLater() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static boolean isNearbyWifiPermissionDenied(Context context) {
        // False below API 33 whatever the grant, since NEARBY_WIFI_DEVICES exists only from that
        // level.
        return isAndroidTiramisuOrLater() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Defaults to true, unlike the BLE flag, so peer-to-peer counts as enabled until
     * setP2pEnabled(false) is stored.
     */
    public static boolean isP2pEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean(context.getString(R.string.calnolin_preference_key__enable_p2p), true);
    }

    /**
     * Captured once at class load from the platform default charset, and used as the first unicode
     * candidate.
     */
    public static final String defaultCharsetName = Charset.defaultCharset().name();
    /**
     * Keys are language codes, plus region-qualified Chinese entries such as zh-rCN; each
     * two-entry list starts with an EUC charset.
     */
    public static final HashMap<String, List<String>> charsetsByLanguage = new HashMap<String, List<String>>() {{
        put("ar", Arrays.asList("windows-1256"));
        put("da", Arrays.asList("windows-1252"));
        put("de", Arrays.asList("windows-1252"));
        put("es", Arrays.asList("windows-1252"));
        put("fa", Arrays.asList("windows-1256"));
        put("fi", Arrays.asList("windows-1252"));
        put("fr", Arrays.asList("windows-1252"));
        put("it", Arrays.asList("windows-1252"));
        put("ja", Arrays.asList("EUC-JP", "windows-932"));
        put("ko", Arrays.asList("EUC-KR", "windows-949"));
        put("nl", Arrays.asList("windows-1252"));
        put("pl", Arrays.asList("windows-1250"));
        put("pt", Arrays.asList("windows-1252"));
        put("ru", Arrays.asList("windows-1251"));
        put("sv", Arrays.asList("windows-1252"));
        put("th", Arrays.asList("windows-874"));
        put("tr", Arrays.asList("windows-1254"));
        put("zh-rCN", Arrays.asList("EUC-CN", "windows-936"));
        put("zh-rHK", Arrays.asList("EUC-TW", "Big5-HKSCS"));
    }};
    /**
     * Default charset first, then the two UTF-16 byte orders.
     */
    public static final List<String> unicodeCharsets = Arrays.asList(defaultCharsetName, "UTF-16BE", "UTF-16LE");

    /**
     * Takes a charset name and sample bytes and reports whether decoding and then re-encoding with
     * that charset gives back the same bytes. Null bytes count as valid. An unknown charset name
     * throws UnsupportedEncodingException, which is caught, so the result is false.
     */
    public static boolean isValidEncoding(String text, byte[] bytes) {
        if (bytes == null) {
            return true;
        }

        try {
            // Round trip through a String; any difference between bytes and b left after the
            // adjustments below makes the method return false.
            byte[] b = new String(bytes, text).getBytes(text);
            // Only for input of exactly 1024 bytes that re-encodes longer, both arrays are cut
            // before comparing; e.g. 1024 input bytes and 1026 re-encoded bytes are compared over
            // their first 1020.
            if (bytes.length < b.length && bytes.length == 1024) {
                bytes = Arrays.copyOfRange(bytes, 0, bytes.length - 4);
                b = Arrays.copyOfRange(b, 0, bytes.length);
            }
            // For UTF-16BE the sample must begin with the FE FF byte order mark, and for UTF-16LE
            // with FF FE; samples shorter than 2 bytes skip this check.
            if (text.equalsIgnoreCase("UTF-16BE")) {
                if (bytes.length >= 2) {
                    if (bytes[0] != (byte) 0xfe || bytes[1] != (byte) 0xff) return false;
                }
            }
            if (text.equalsIgnoreCase("UTF-16LE")) {
                if (bytes.length >= 2) {
                    if (bytes[0] != (byte) 0xff || bytes[1] != (byte) 0xfe) return false;
                }
            }
            if (Arrays.equals(bytes, b)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            // ignore exception
        }
        return false;
    }

    public static boolean isWifiDirectUnsupported(CalnolinApplication application) {
        return !application.getCapabilities().isSupported("WiFiDirect");
    }

    /**
     * The analytics event with the given source is logged before launching, so it is recorded even
     * when no activity handles the intent.
     */
    public static void startWebsiteIntent(FragmentActivity fragment, Intent intent, String source) {
        Analytics.getInstanceFromApplication(fragment.getApplication())
                .logEventWithParam("calnolin_website", "intent_source", source);
        startActivityOrToast(fragment, intent);
    }

    public static void sendFeedbackEmail(Context context, Integer intentFlag) {
        // Body is formatted from the mail_body resource with manufacturer, model, OS release and a
        // fixed app version string.
        String body = context.getString(
                R.string.mail_body, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, "2.19.7");

        Intent email = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with mailto: data limits handlers to email apps; the recipient comes from
        // EXTRA_EMAIL.
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.mail_to)});
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_subject));
        email.putExtra(Intent.EXTRA_TEXT, body);

        Intent emailChooser = Intent.createChooser(email, context.getString(R.string.mail_chooser_title));
        // Null keeps the chooser's default flags; a value replaces all of them through setFlags
        // rather than adding to them.
        if (intentFlag != null) {
            emailChooser.setFlags(intentFlag);
        }
        startActivityOrToast(context, emailChooser);
    }

    /**
     * apply() writes to disk asynchronously, but readers in this process see the new value at
     * once.
     */
    public static void setBleEnabled(Context context, boolean isOn) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.calnolin_preference_key__enable_ble), isOn)
                .apply();
    }

    public static void setLocationMessageAcknowledged(Context context) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.preference_key_location_message_item_ok_pressed), true)
                .apply();
    }

    /**
     * Does nothing below Q, so isLocationPermissionNeverAsk stays false there.
     */
    public static void setLocationPermissionNeverAsk(Context context) {
        if (!isAndroidQOrLater()) return;

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.preference_key_location_permission_never_ask), true)
                .apply();
    }

    /**
     * Writes only on Q or later; isNearbyWifiPermissionNeverAsk reads the same key.
     */
    public static void setNearbyWifiPermissionNeverAsk(Context context) {
        if (!isAndroidQOrLater()) return;

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.preference_key_near_by_wifi_permission_never_ask), true)
                .apply();
    }

    public static void setP2pEnabled(Context context, boolean isOn) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.calnolin_preference_key__enable_p2p), isOn)
                .apply();
    }

    /**
     * Does nothing below Q, so isLocationRationaleShown stays false there.
     */
    public static void setLocationRationaleShown(Context context) {
        if (!isAndroidQOrLater()) return;

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.preference_key_location_permission_rationale_shown), true)
                .apply();
    }

    /**
     * Builds a high-accuracy request with an interval of 3600000 ms (one hour) and a fastest
     * interval of 60*1000*10 = 600000 ms (ten minutes). It wraps the request in a settings request
     * and hands the check result, with locationRequestCode, to LocationSettingsResultListener.
     */
    public static void requestLocation(Activity activity, int locationRequestCode) {
        final LocationRequest locationRequest = LocationRequest.create()
                .setInterval(3600000L)
                .setFastestInterval(60 * 1000 * 10L);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final ArrayList<LocationRequest> requests = new ArrayList();
        requests.add(locationRequest);
        final LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addAllLocationRequests(requests)
                .setAlwaysShow(true)
                .build();

        // Check the location settings and report the outcome to the activity
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnCompleteListener(new LocationSettingsResultListener(activity, locationRequestCode));
    }

    /**
     * Only ActivityNotFoundException is caught and turned into a long toast; any other exception
     * from startActivity propagates.
     */
    public static void startActivityOrToast(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, context.getText(R.string.calnolin_noaction), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The stored set is copied before adding, because a set returned by getStringSet must not be
     * modified; writing the new set back makes the change persist. Adding a name that is already
     * present leaves the set unchanged.
     */
    public static void addOptedOutPrinter(ContextWrapper context, String printerName) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Set<String> printerNames =
                new HashSet<>(preferences.getStringSet(
                        context.getString(R.string.preference__key_opted_out_printers),
                        new HashSet<>()));
        printerNames.add(printerName);

        preferences
                .edit()
                .putStringSet(
                        context
                                .getString(R.string.preference__key_opted_out_printers),
                        printerNames)
                .apply();
    }

    /**
     * FLAG_IMMUTABLE fixes the intent contents, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing matching PendingIntent. On API 34 and later the options bundle allows a background
     * activity start; below that the options are null.
     */
    public static PendingIntent createPendingActivity(
            CalnolinPrintService printService,
            int requestCode,
            Intent intent) {
        return
                PendingIntent.getActivity(printService,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                        Build.VERSION.SDK_INT >= 34 ? ActivityOptions.makeBasic()
                                .setPendingIntentBackgroundActivityStartMode(
                                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                                .toBundle() : null);
    }

    /**
     * Counter written by incrementBleToggleOnCount; 0 when never stored.
     */
    public static int getBleToggleOnCount(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.preference_key_ble_toggle_on_count), 0);
    }

    /**
     * Reads the flag from setLocationPermissionNeverAsk; false by default.
     */
    public static boolean isLocationPermissionNeverAsk(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(R.string.preference_key_location_permission_never_ask), false);
    }

    /**
     * Reads the flag from setNearbyWifiPermissionNeverAsk; false by default.
     */
    public static boolean isNearbyWifiPermissionNeverAsk(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(R.string.preference_key_near_by_wifi_permission_never_ask), false);
    }

    /**
     * The result may be the preferences' own set or an immutable empty set, so it is not to be
     * modified; addOptedOutPrinter copies it before changing it.
     */
    public static Set<String> getOptedOutPrinters(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getStringSet(
                        context.getString(R.string.preference__key_opted_out_printers),
                        Collections.emptySet());
    }

    /**
     * The package name is lower-cased with Locale.US so the URI does not depend on the device
     * locale.
     */
    public static Uri getPackageUri(Application application) {
        return Uri.parse(
                "package:" +
                        application.getPackageName().toLowerCase(Locale.US));
    }

    /**
     * Returns one of enable, disable or unknown.
     */
    public static String getPrintServiceState(Context context) {
        final String calnolinPrintServiceId = context.getPackageName();

        // From API 33, PrintManager is asked about this package's CalnolinPrintService component;
        // a SecurityException leaves enabled false, which gives disable.
        if (Build.VERSION.SDK_INT >= 33) {
            final PrintManager print_mgr = (PrintManager)context.getSystemService(context.PRINT_SERVICE);
            ComponentName component = new ComponentName(calnolinPrintServiceId, CalnolinPrintService.class.getName());
            boolean enabled = false;

            try {
                enabled = print_mgr.isPrintServiceEnabled(component);
            } catch (SecurityException e) {
            }
            return enabled ? "enable" : "disable";
        } else {
            // Below 33, the enabled list wins when it can be read, the disabled list is the
            // fallback, and with neither the answer is unknown. Matching uses contains on the
            // package name, so any entry containing it as a substring counts.
            final String ENABLED_PRINT_SERVICES = "ENABLED_PRINT_SERVICES";
            final String DISABLED_PRINT_SERVICES  = "DISABLED_PRINT_SERVICES";

            String enabledPrintServices = readSecureSettingField(context, ENABLED_PRINT_SERVICES);
            if (enabledPrintServices != null) {
                return (enabledPrintServices.contains(calnolinPrintServiceId)) ? "enable" : "disable";
            } else {
                String disabledPrintServices = readSecureSettingField(context, DISABLED_PRINT_SERVICES );
                if (disabledPrintServices != null) {
                    return (disabledPrintServices.contains(calnolinPrintServiceId)) ?  "disable" : "enable";
                } else {
                    return "unknown";
                }
            }
        }
    }

    /**
     * Reads the static String constant named fieldName from Settings.Secure by reflection and uses
     * its value as the setting key. A missing or inaccessible field logs and returns null; a field
     * that is found can still give null when the setting is unset.
     */
    public static String readSecureSettingField(Context context, String fieldName) {
        try {
            Class secureSettingsClass = Settings.Secure.class;
            Field enabledPrintServicesField = secureSettingsClass.getDeclaredField(fieldName);
            enabledPrintServicesField.setAccessible(true);

            return Settings.Secure.getString(context.getContentResolver(),
                    (String) enabledPrintServicesField.get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Timber.e(e, "Failed to find Print Service field");
            return null;
        }
    }

    /**
     * No method in this class writes this count; it reads 0 until the key is stored.
     */
    public static int getRatingDialogOpenCount(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.preference__key_rating_dialog_open_count), 0);
    }

    /**
     * Reads the flag from setLocationRationaleShown; false by default.
     */
    public static boolean isLocationRationaleShown(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(R.string.preference_key_location_permission_rationale_shown), false);
    }

    /**
     * No method in this class writes this count; it reads 0 until the key is stored.
     */
    public static int getSuccessfulPrintJobCount(ContextWrapper context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(
                        context.getString(R.string.preference__key_successful_print_job_count), 0);
    }

    /**
     * Counter written by incrementWfdToggleOnCount; 0 when never stored.
     */
    public static int getWfdToggleOnCount(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.preference_key_wfd_toggle_on_count), 0);
    }

    /**
     * Parses the view's current text as HTML and swaps each link span for a ClickableSpan that
     * passes the link's URL to the listener, keeping the original range and flags. With a null
     * listener the link spans are removed and nothing replaces them, so the link text no longer
     * responds to taps.
     */
    public static void setupClickableLinks(TextView textView, LinkClickListener listener) {
        // Parse the HTML text
        CharSequence text = Html.fromHtml(textView.getText().toString(), Html.FROM_HTML_MODE_LEGACY);

        // Create a copy of the text that can be modified
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        // Loop through URL spans
        URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);

        // Replace url spans with click trigger spans
        for (URLSpan span : spans) {
            if (listener != null) {
                final ClickableSpan clickSpan = new ClickableSpan() {
                    public void onClick(View widget) {
                        String url = span.getURL();
                        listener.onUrlClicked(url);
                    }
                };

                // Attach click trigger span instead of url span
                builder.setSpan(clickSpan,
                        builder.getSpanStart(span),
                        builder.getSpanEnd(span),
                        builder.getSpanFlags(span));
            }
            // Remove original url
            builder.removeSpan(span);
        }

        // Set new text and movement method
        textView.setText(builder);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * On Q and later each call adds one; below Q only the first call stores 1, so the count goes 0
     * → 1 → 1.
     */
    public static void incrementBleToggleOnCount(Context context) {
        int bleToggleOnCount = getBleToggleOnCount(context);
        if (bleToggleOnCount < 1 || isAndroidQOrLater()) {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(context.getString(R.string.preference_key_ble_toggle_on_count), bleToggleOnCount + 1)
                    .apply();
        }
    }

    /**
     * Same scheme with API 30 as the cutoff: from 30 each call adds one, and below 30 the count
     * stops at 1.
     */
    public static void incrementWfdToggleOnCount(Context context) {
        int wfdToggleOnCount = getWfdToggleOnCount(context);
        if (wfdToggleOnCount < 1 || Build.VERSION.SDK_INT >= 30) {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(context.getString(R.string.preference_key_wfd_toggle_on_count), wfdToggleOnCount + 1)
                    .apply();
        }
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidSOrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isAndroidTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Defaults to false, unlike isP2pEnabled, so BLE counts as off until setBleEnabled(true) is
     * stored.
     */
    public static boolean isBleEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.calnolin_preference_key__enable_ble), false);
    }

    /**
     * Needs the adapter to exist and be on, and the BLE preference to be set; permissions and
     * location are not checked, unlike in isBleScanReady.
     */
    public static boolean isBleScanningAllowed(CalnolinPrintService printService) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) printService.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final boolean bluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        return bluetoothOn && isBleEnabled(printService);
    }

    /**
     * Needs Bluetooth on, location on by isLocationEnabled2, fine location granted, and on API 31
     * or later at least one of the two Bluetooth permissions granted; the BLE preference is not
     * consulted.
     */
    public static boolean isBleScanReady(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final boolean bluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        final boolean locationOn = isLocationEnabled2(context);
        final boolean permissionsGranted =
                (isAndroidSOrLater() ? !isBluetoothPermissionDenied(context) : true) &&
                        !isFineLocationDenied(context);
        return bluetoothOn && locationOn && permissionsGranted;
    }

    /**
     * No method in this class sets this flag; it reads false until the key is stored.
     */
    public static boolean isBleMessageAcknowledged(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_key_ble_message_item_ok_pressed), false);
    }

    /**
     * Before P, location counts as disabled only when both the GPS and the network provider are
     * off, while isLocationEnabled2 counts it as enabled when either is on. With only one provider
     * on, location counts as enabled.
     */
    public static boolean isLocationDisabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? !locationManager.isLocationEnabled()
                : !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Always false below Q, whatever the location state; from Q it is the negation of
     * isLocationEnabled.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isLocationDisabledOnQ(Context context) {
        if (isAndroidQOrLater()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return !locationManager.isLocationEnabled();
        }
        return false;
    }

    /**
     * Below P it gives exactly the opposite answer of isLocationDisabled; from P it uses
     * LocationManagerCompat.
     */
    public static boolean isLocationEnabled2(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? LocationManagerCompat.isLocationEnabled(locationManager)
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Receives the URL of a tapped link from setupClickableLinks.
     */
    public interface LinkClickListener {
        void onUrlClicked(String url);
    }
}
