/*
 * Click handler for HomeActivity whose behavior depends on the action passed at construction.
 * Action 0 asks for the permissions a Bluetooth LE scan needs and records that the message was
 * acknowledged. Any other value closes the notification bottom sheet and, once the rationale has
 * been shown, counts and timestamps that close.
 */
package app.ui2;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

public final class HomeClickListener2 implements View.OnClickListener {
    public final HomeActivity activity;
    public final int action;

    public HomeClickListener2(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                int bleVaue = HomeActivity.NONE;
                final HomeActivity home = activity;
                // From Android S the scan needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN, while
                // earlier versions need fine location instead. Request codes 107 and 108 come back
                // in the activity's permission result callback, and when nothing is denied
                // home.requestScanPermissions() runs directly.
                if (PrintServiceUtils.isAndroidSOrLater()) {
                    if (PrintServiceUtils.isBluetoothPermissionDenied(home)) {
                        ActivityCompat.requestPermissions(home, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 107);
                    } else {
                        home.requestScanPermissions();
                    }
                } else if (PrintServiceUtils.isFineLocationDenied(home)) {
                    ActivityCompat.requestPermissions(home, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 108);
                } else {
                    home.requestScanPermissions();
                }
                // The permission request is asynchronous, so the acknowledgement is stored and the
                // progress row removed right away, whatever the user later answers.
                PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(home.getString(R.string.preference_key_ble_message_item_ok_pressed), true).apply();
                home.printerListFragment.removeBleProgress();

                break;
            }
            default: {
                int notifyValue = HomeActivity.NONE;
                final HomeActivity home = activity;
                String deprecatedPermissionRequestKey = PrintServiceUtils.defaultCharsetName;
                if (PreferenceManager.getDefaultSharedPreferences(home).getBoolean(home.getString(R.string.preference_key_notification_permission_rationale_shown), false)) {
                    // This reads the open count, adds one and writes it back, so 2 becomes 3, and
                    // a missing count reads as 0 and becomes 1.
                    PreferenceManager.getDefaultSharedPreferences(home).edit().putInt(home.getString(R.string.preference__key_notification_bottom_sheet_open_count), PreferenceManager.getDefaultSharedPreferences(home).getInt(home.getString(R.string.preference__key_notification_bottom_sheet_open_count), 0) + 1).apply();
                    PreferenceManager.getDefaultSharedPreferences(home).edit().putLong(home.getString(R.string.preference__key_notification_bottom_sheet_updated_time), System.currentTimeMillis()).apply();
                    home.notificationSheetSuppressed = true;
                }
                // notificationSheet must be non-null here, and it is cleared afterwards whether or
                // not the counters were updated.
                home.notificationSheet.dismiss();
                home.notificationSheet = null;

                break;
            }
        }
    }
}
