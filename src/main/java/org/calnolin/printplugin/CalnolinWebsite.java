/*
 * Logs a screen view, opens the settings page of the product website through an ACTION_VIEW
 * intent, and finishes at once, so this activity never stays on screen.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Redirects to the Calnolin website using the device's browser.
 */
public class CalnolinWebsite extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics eventLogger = Analytics.getInstance(getApplication());
        eventLogger.logScreen(this, "calnolinWebsiteActivity");
        // The URL is built by CalnolinApplication.buildUrl from the website string and the
        // settings page-name string.
        PrintServiceUtil2.startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(
                CalnolinApplication.buildUrl(getString(R.string.calnolin_website),
                        getString(R.string.settings_page_name)))), this);
        finish();
    }
}
