package app.printui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentHostCallback;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.AddPrinterDialog;
import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.PrintServiceUtils;

import app.prefs.PreferencesProvider;

public class TroubleshootingFragment extends Fragment {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Created in onCreateView and closed in F; it stays null until a view has been created, which
     * is why F checks it.
     */
    public CalnolinPrintService.PrintServiceBinding printServiceConnector;
    /**
     * Matches only location mode change broadcasts, and is used together with
     * mLocationModeIntentReceiver in K.
     */
    public final IntentFilter locationModeFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
    /**
     * Set in onCreateView; the receiver, the permission results and the links all write to it, so
     * they depend on the view having been created first.
     */
    public ImageView locationIndicator;

    public final BroadcastReceiver mLocationModeIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Below Android 13 this indicator shows location access; on 13 and later it shows the
            // nearby Wi-Fi devices permission instead, so mode changes are ignored there.
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())
                    && !PrintServiceUtils.isAndroidTiramisuOrLater()) {
                Context appContext = l();
                // Green only when fine location is granted and location is switched on. Example:
                // the permission is granted but location is off, so isLocationDisabledOnQ is true,
                // enabled becomes false and the red icon is shown.
                boolean enabled = !(PrintServiceUtils.isFineLocationDeniedOnQ(appContext)
                        || PrintServiceUtils.isLocationDisabledOnQ(appContext));

                if (enabled) {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
                } else {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
                }
            }
        }
    };

    @SuppressLint("QueryPermissionsNeeded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container because the fragment framework adds the
        // returned view itself.
        View v = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_troubleshooting, container, false);

        TextView step1 = v.findViewById(org.calnolin.printplugin.R.id.step1);
        TextView step2 = v.findViewById(org.calnolin.printplugin.R.id.step2);
        TextView step3 = v.findViewById(org.calnolin.printplugin.R.id.step3);
        TextView step4 = v.findViewById(org.calnolin.printplugin.R.id.step4);
        TextView step5 = v.findViewById(org.calnolin.printplugin.R.id.step5);
        TextView step6 = v.findViewById(org.calnolin.printplugin.R.id.step6);
        TextView step7 = v.findViewById(org.calnolin.printplugin.R.id.step7);
        TextView contactUs = v.findViewById(org.calnolin.printplugin.R.id.contactUs);
        locationIndicator = v.findViewById(org.calnolin.printplugin.R.id.location_indicator);

        // Each step string is a format with a link label as its argument, and linkClickListener
        // recognises a tap by comparing the url against these same label strings.
        step1.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step1,
                getString(org.calnolin.printplugin.R.string.wifi_settings)));
        step2.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step2,
                getString(org.calnolin.printplugin.R.string.mps_settings)));
        step3.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step3,
                getString(org.calnolin.printplugin.R.string.calnolin_certified_products)));

        // A literal label is used here instead of a resource, and the "add_printers" branch of
        // linkClickListener matches it.
        step5.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step5, "add_printers"));

        // Before Android 10, step 6 is hidden and the location indicator keeps the visibility set
        // in the layout. Android 13 and later points to the nearby device settings, 12 uses its
        // own location wording, and 10 and 11 use the general wording.
        if (!PrintServiceUtils.isAndroidQOrLater()) {
            step6.setVisibility(View.GONE);
        } else if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
            step6.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step6_android_13,
                    getString(org.calnolin.printplugin.R.string.nearby_device_settings)));
            locationIndicator.setVisibility(View.VISIBLE);
        } else if (PrintServiceUtils.isAndroidSOrLater()) {
            step6.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step6_android_12,
                    getString(org.calnolin.printplugin.R.string.location_settings)));
            locationIndicator.setVisibility(View.VISIBLE);
        } else {
            step6.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_step6,
                    getString(org.calnolin.printplugin.R.string.location_settings)));
            locationIndicator.setVisibility(View.VISIBLE);
        }

        // Connect to CalnolinPrintService.
        printServiceConnector = new CalnolinPrintService.PrintServiceBinding(l());
        // step7 is not filled in here; it is passed with this fragment to
        // TroubleshootingBindListener.
        printServiceConnector.connect(new TroubleshootingBindListener(this, step7));

        contactUs.setText(getString(org.calnolin.printplugin.R.string.troubleshooting_contact_us,
                getString(org.calnolin.printplugin.R.string.calnolin_faq),
                getString(org.calnolin.printplugin.R.string.mail_to)));

        // When u is null, no indicator image is set in this block, so all three indicators keep
        // what the layout defines.
        Bundle args = u;
        if (args != null) {
            ImageView wifiIndicator = v.findViewById(org.calnolin.printplugin.R.id.wifi_indicator);
            ImageView mpsIndicator = v.findViewById(org.calnolin.printplugin.R.id.mps_indicator);

            // Green when "wifi-disable" is true, and red otherwise; a missing key also gives red
            // because the default is false.
            if (args.getBoolean("wifi-disable", false)) {
                wifiIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
            } else {
                wifiIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
            }

            // There are three outcomes: "enable" gives green, "unknown" hides the indicator, and
            // anything else, including a missing value, gives red.
            String calnolinPrintServiceState = args.getString("calnolin_print_service_state");
            if ("enable".equals(calnolinPrintServiceState)) {
                mpsIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
            } else if ("unknown".equals(calnolinPrintServiceState)) {
                mpsIndicator.setVisibility(View.GONE);
            } else {
                mpsIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
            }

            // Below 13 this uses the same rule as the receiver; on 13 and later only the nearby
            // Wi-Fi devices permission decides the colour.
            if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
                if (PrintServiceUtils.isNearbyWifiPermissionDenied(l())) {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
                } else {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
                }
            } else {
                Context appContext = l();
                boolean enabled = !(PrintServiceUtils.isFineLocationDeniedOnQ(appContext)
                        || PrintServiceUtils.isLocationDisabledOnQ(appContext));

                if (enabled) {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
                } else {
                    locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
                }
            }
        }

        // The field initialiser has already run by the time onCreateView is called, so this
        // listener is set.
        PrintServiceUtils.LinkClickListener clickListener = linkClickListener;
        PrintServiceUtils.setupClickableLinks(step1, clickListener);

        // Step 2 gets the real listener only when some activity resolves the print settings
        // action; otherwise it is set up with a null listener.
        Intent intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
        ComponentName info = intent.resolveActivity(o().getPackageManager());
        if (info == null) {
            PrintServiceUtils.setupClickableLinks(step2, null);
        } else {
            PrintServiceUtils.setupClickableLinks(step2, clickListener);
        }

        PrintServiceUtils.setupClickableLinks(step3, clickListener);
        PrintServiceUtils.setupClickableLinks(step4, clickListener);
        PrintServiceUtils.setupClickableLinks(step5, clickListener);
        PrintServiceUtils.setupClickableLinks(step6, clickListener);
        PrintServiceUtils.setupClickableLinks(contactUs, clickListener);

        Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_troubleshooting");

        return v;
    }

    @Override
    public void K() {
        R = true;
        // Pairs with the unregister call in I; if they get out of balance, unregisterReceiver
        // throws for a receiver that is not registered.
        X().registerReceiver(mLocationModeIntentReceiver, locationModeFilter);
    }

    @Override
    public void I() {
        R = true;
        X().unregisterReceiver(mLocationModeIntentReceiver);
    }

    @Override
    public void F() {
        R = true;
        // Skips the close when no view was ever created and so no binding exists.
        if ((printServiceConnector != null)) {
            printServiceConnector.close();
        }
    }

    @TargetApi(29)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 102 is the fine plus coarse location request. Only the first result is examined,
        // which is the result for fine location.
        if (requestCode == 102) {
            // An empty result array, which the platform gives when the request is interrupted, is
            // ignored.
            if (grantResults.length <= 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean userDeniedForever = true;
                // If H is null, the denial is treated as permanent.
                FragmentHostCallback<?> fragment = H;
                if (fragment != null) {
                    userDeniedForever = !fragment.onShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION);
                }
                // A permanent denial while coarse location is granted gets one more try the first
                // time: the rationale flag and counters are set and checkLocationPermission asks
                // again. A later permanent denial, or one where coarse is also denied, stores
                // never-ask, so checkLocationPermission opens the app settings next time.
                if (userDeniedForever) {
                    int denied = ActivityCompat.checkSelfPermission(Y(), ACCESS_COARSE_LOCATION);
                    if (denied == PackageManager.PERMISSION_GRANTED) {
                        if (!PrintServiceUtils.isLocationRationaleShown(Y())) {
                            PrintServiceUtils.incrementWfdToggleOnCount(Y());
                            PrintServiceUtils.setLocationRationaleShown(Y());
                            if (!PrintServiceUtils.isLocationMessageAcknowledged(Y())) {
                                PrintServiceUtils.setLocationMessageAcknowledged(Y());
                            }
                            checkLocationPermission();
                        } else {
                            PrintServiceUtils.setLocationPermissionNeverAsk(Y());
                        }
                    } else {
                        PrintServiceUtils.setLocationPermissionNeverAsk(Y());
                    }
                } else {
                    // A denial that still allows a rationale only records that the rationale was
                    // shown, and does not ask again.
                    PrintServiceUtils.setLocationRationaleShown(Y());
                }
            } else if (PrintServiceUtils.isLocationDisabledOnQ(l())) {
                PrintServiceUtils.requestLocation(l(), 103);
            }
        } else if (requestCode == 106) {
            if (grantResults.length <= 0) {
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
                locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_check_circle_green_24dp);
                return;
            }
            // Any denial here stores the never-ask flag and turns the indicator red; a grant turns
            // it green above.
            PrintServiceUtils.setNearbyWifiPermissionNeverAsk(l());
            locationIndicator.setImageResource(org.calnolin.printplugin.R.drawable.ic_cancel_red_24dp);
        }

    }
    /**
     * Opens this app's details page in the system settings; it is used when a permission can no
     * longer be requested from the app.
     */
    public final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = PrintServiceUtils.getPackageUri(l().getApplication());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(uri);

        startActivity(intent);
    }

    @TargetApi(29)
    public final void checkLocationPermission() {
        Context appContext = l();
        if (PrintServiceUtils.isFineLocationDeniedOnQ(appContext)) {
            if (!PrintServiceUtils.isLocationPermissionNeverAsk(appContext)) {
                W(102, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION});
            } else {
                openAppSettings();
            }
        } else if (PrintServiceUtils.isLocationDisabledOnQ(appContext)) {
            PrintServiceUtils.requestLocation(l(), 103);
        }
    }

    /**
     * Matches the tapped url against each link label in turn. The first match wins, and an unknown
     * url does nothing. The two web links pass the troubleshooting page name to buildUrl.
     */
    public final PrintServiceUtils.LinkClickListener linkClickListener = (url) -> {
        String library = getString(org.calnolin.printplugin.R.string.troubleshooting_page_name);

        // Opens the system print settings with this app's CalnolinPrintService passed as an extra,
        // flattened to the "package/class" form.
        if (getString(org.calnolin.printplugin.R.string.mps_settings).equals(url)) {
            Context appContext = o();
            String calnolinPrintServicePackageName = appContext.getPackageName();
            String calnolinPrintServiceClassName = CalnolinPrintService.class.getName();
            ComponentName calnolinPrintServiceComponentName =
                    new ComponentName(calnolinPrintServicePackageName,
                            calnolinPrintServiceClassName);
            Intent intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
            intent.putExtra("EXTRA_PRINT_SERVICE_COMPONENT_NAME",
                    calnolinPrintServiceComponentName.flattenToString());
            appContext.startActivity(intent);
        } else if (getString(org.calnolin.printplugin.R.string.wifi_settings).equals(url)) {
            Intent internalIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(internalIntent);
        } else if (getString(org.calnolin.printplugin.R.string.calnolin_certified_products).equals(url)) {
            String urlString = CalnolinApplication.buildUrl(
                    getString(org.calnolin.printplugin.R.string.calnolin_certified_products), library);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlString));
            PrintServiceUtils.launchIntent(l(), intent);
        } else if (getString(org.calnolin.printplugin.R.string.calnolin_faq).equals(url)) {
            String urlString = CalnolinApplication.buildUrl(
                    getString(org.calnolin.printplugin.R.string.calnolin_faq), library);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlString));
            PrintServiceUtils.launchIntent(l(), intent);
        } else if (getString(org.calnolin.printplugin.R.string.mail_to).equals(url)) {
            // Starts a feedback email with no extra content.
            PrintServiceUtils.sendFeedbackEmail(o(), null);
        } else if (getString(org.calnolin.printplugin.R.string.location_settings).equals(url)) {
            checkLocationPermission();
        } else if (getString(org.calnolin.printplugin.R.string.nearby_device_settings).equals(url)) {
            // Nothing is done when the permission is already granted.
            if(!PrintServiceUtils.isNearbyWifiPermissionDenied(l()))
                return;
            boolean shouldShowRationale = false;
            // The rationale answer is read before the new request is made.
            FragmentHostCallback<?> fragment = H;
            if (fragment != null) {
                shouldShowRationale = fragment.onShouldShowRequestPermissionRationale(NEARBY_WIFI_DEVICES);
            }
            Context appContext = l();
            // Once the stored rationale flag is set, app settings open instead of the system
            // dialog; otherwise the request goes out with code 106.
            if (PreferencesProvider.getPreferences(appContext).getBoolean(
                    appContext.getString(org.calnolin.printplugin.R.string.preference_key_near_by_wifi_permission_rationale_shown), false)) {
                openAppSettings();
            } else {
                String[] perms = new String[]{NEARBY_WIFI_DEVICES};
                W(106, perms);
            }
            // The flag is written only when the system would show a rationale, which happens after
            // one denial. Example: on the first tap there is no rationale, so the permission is
            // requested and the user denies it. On the second tap the rationale is true, so it is
            // requested again and the flag is set. The third tap opens the app settings.
            if (shouldShowRationale) {
                // Remember that the rationale has been shown.
                Context rationaleContext = l();
                if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
                    PreferencesProvider.getPreferences(rationaleContext).edit()
                            .putBoolean(rationaleContext.getString(org.calnolin.printplugin.R.string.preference_key_near_by_wifi_permission_rationale_shown),
                                    true).apply();
                }
            }
        } else if ("add_printers".equals(url)) {
            // Logs the add-printer action and then shows AddPrinterDialog through the activity's
            // fragment manager.
            Analytics.getInstance(l()).logEventWithParam("launcher", "action", "addWifiPrinter");
            AddPrinterDialog addPrinterDlg = new AddPrinterDialog();
            addPrinterDlg.show(l().getFragmentManager(), "AddPrinterDialog");
        } else if ("general_settings".equals(url)) {
            // Opens ActivityAndroidPrintSettings; no step text in this fragment supplies the
            // "general_settings" label.
            Intent intent = new Intent(l(), ActivityAndroidPrintSettings.class);
            startActivity(intent);
        }
    };
}
