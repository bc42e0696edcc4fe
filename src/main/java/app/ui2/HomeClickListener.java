/*
 * Click listener for two HomeActivity buttons, chosen by action. Action 0 asks for whichever
 * location or nearby-Wi-Fi access is still missing and marks the location notice as acknowledged.
 * Any other value closes the notification sheet and opens the system notification settings for
 * this app.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.PrintServiceUtils;

public final class HomeClickListener implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity homeActivity, int i) {
        this.action = i;
        this.activity = homeActivity;
    }

    @Override
    public final void onClick(View view) {
        int i2 = this.action;
        HomeActivity homeActivity2 = this.activity;
        switch (i2) {
            case 0:
                int i3 = HomeActivity.NONE;
                homeActivity2.getClass();
                // On Android 13 and later only NEARBY_WIFI_DEVICES is requested, with code 106.
                // Otherwise fine location is requested first, and location services (code 103)
                // only when fine location is not denied.
                if (PrintServiceUtils.isAndroidTiramisuOrLater()) {
                    if (PrintServiceUtils.isNearbyWifiPermissionDenied(homeActivity2)) {
                        homeActivity2.requestPermissions(new String[]{"android.permission.NEARBY_WIFI_DEVICES"}, 106);
                    }
                } else if (PrintServiceUtils.isFineLocationDeniedOnQ(homeActivity2)) {
                    homeActivity2.requestFineLocation();
                } else if (PrintServiceUtils.isLocationDisabledOnQ(homeActivity2)) {
                    PrintServiceUtils.requestLocation(homeActivity2, 103);
                }
                // Runs whether or not a request was made, so every tap marks the location message
                // acknowledged and refreshes it.
                PrintServiceUtils.setLocationMessageAcknowledged(homeActivity2);
                homeActivity2.printerListFragment.updateLocationMessage();
                return;
            default:
                // Records that the sheet was suppressed before dismissing it, then drops the
                // reference.
                homeActivity2.notificationSheetSuppressed = true;
                homeActivity2.notificationSheet.dismiss();
                homeActivity2.notificationSheet = null;
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", homeActivity2.getPackageName());
                homeActivity2.startActivity(intent);
                return;
        }
    }
}
