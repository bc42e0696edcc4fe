/*
 * Checks location permission and the location setting without a layout of its own, then finishes.
 * On create it either requests fine and coarse location with code 102, when PrintServiceUtils
 * reports fine location denied, or starts PrintServiceUtils.requestLocation with code 103. A grant
 * with location on, or a return from the 103 flow with location on, enables P2P and sends the
 * ACCESS_LOCATION_GRANTED local broadcast. Denials set rationale and never-ask flags through
 * PrintServiceUtils.
 */
package org.calnolin.printplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;

public class AccessLocationActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrintServiceUtils.isFineLocationDeniedOnQ(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
        } else {
            PrintServiceUtils.requestLocation(this, 103);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                // An empty result array, which the platform delivers when the request is
                // interrupted, returns without finishing, so the activity stays open.
                if (grantResults.length <= 0) return;

                // Only the first entry, fine location, decides the outcome. Coarse location is
                // checked separately below.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission alone is not enough. With location off, the code 103 flow runs
                    // and onActivityResult completes the work.
                    if (PrintServiceUtils.isLocationDisabledOnQ(this)) {
                        PrintServiceUtils.requestLocation(this, 103);
                    } else {
                        PrintServiceUtils.setP2pEnabled(this, true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_LOCATION_GRANTED"));
                        finish();
                    }
                } else {
                    // When no rationale is due, the outcome depends on whether coarse location was
                    // granted.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // With coarse granted, the request is repeated once. The
                            // rationale-shown flag marks that retry, so the next denial on this
                            // path stores never-ask instead of asking again.
                            if (!PrintServiceUtils.isLocationRationaleShown(this)) {
                                PrintServiceUtils.incrementWfdToggleOnCount(this);
                                PrintServiceUtils.setLocationRationaleShown(this);
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
                            } else {
                                PrintServiceUtils.setLocationPermissionNeverAsk(this);
                                finish();
                            }
                        } else {
                            // Neither a rationale nor coarse location: never-ask is stored and no
                            // broadcast is sent.
                            PrintServiceUtils.setLocationPermissionNeverAsk(this);
                            finish();
                        }
                    } else {
                        // A rationale is still due. The flag is set and the same broadcast goes
                        // out, but P2P is not enabled on this path.
                        PrintServiceUtils.setLocationRationaleShown(this);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_LOCATION_GRANTED"));
                        finish();
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored; only the current location state decides whether
        // P2P is enabled and the broadcast sent.
        if (requestCode == 103) {
            if (!PrintServiceUtils.isLocationDisabledOnQ(this)) {
                PrintServiceUtils.setP2pEnabled(this, true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_LOCATION_GRANTED"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes for every request code, including codes handed to super.
        finish();
    }
}
