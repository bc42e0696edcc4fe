/*
 * Requests the nearby Wi-Fi devices permission when PrintServiceUtils reports it denied, and
 * otherwise finishes at once. For any non-empty result it sets the P2P flag to whether the
 * permission was granted, sends the ACCESS_NEARBY_WIFI local broadcast and finishes.
 */
package org.calnolin.printplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AccessNearByWifiActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrintServiceUtils.isNearbyWifiPermissionDenied(this)) {
            // Code 106 is matched in onRequestPermissionsResult below.
            requestPermissions(new String[] {Manifest.permission.NEARBY_WIFI_DEVICES}, 106);
        } else {
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 106:
                // An empty result returns with no broadcast and without finishing, so the activity
                // stays open.
                if (grantResults.length <= 0) return;

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrintServiceUtils.setP2pEnabled(this, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_NEARBY_WIFI"));
                    finish();
                } else {
                    // With no rationale to show, the permission is permanently denied. Any denial
                    // disables P2P. Both outcomes send the same action, so
                    // receivers read the P2P state.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.NEARBY_WIFI_DEVICES)) {
                        PrintServiceUtils.setP2pEnabled(this, false);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_NEARBY_WIFI"));
                        finish();
                    } else {
                        PrintServiceUtils.setP2pEnabled(this, false);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_NEARBY_WIFI"));
                        finish();
                    }
                }
                break;

            default:
                // Other request codes are passed to the superclass untouched.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
