/*
 * Shows the troubleshooting screen. On first creation it reads whether Wi-Fi is on and whether the
 * print service status is "enable", then passes both as boolean arguments to a new
 * TroubleshootingFragment placed in troubleshooting_container. The up button closes the screen.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.calnolin.printplugin.fragments.TroubleshootingFragment;

/**
 * The troubleshooting screen of the home menu. It hosts TroubleshootingFragment with the current
 * Wi-Fi and print service states, which set the fragment's status icons.
 */
public class TroubleshootingActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment with its arguments, so replacing it here would discard its state.
        if (savedInstanceState == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Bundle args = new Bundle();
            args.putBoolean("wifi-disable", wifiManager.isWifiEnabled());
            // True only when PrintServiceUtil2 reports exactly "enable"; any other status, null
            // included, gives false.
            args.putBoolean("enable", "enable".equals(PrintServiceUtil2.getPrintServiceStatus(this)));
            TroubleshootingFragment fragment = new TroubleshootingFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.troubleshooting_container, fragment).commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled above, finishes the activity; every other item gets
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
