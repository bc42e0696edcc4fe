/*
 * Shows the about screen: it logs a screen view, turns on the up button, fills in the version text
 * and the developer line, and makes that line's link open the website. Taps on the version number
 * go to an inner listener. At five or more taps it either switches the stored engineering_mode_key
 * preference off at once, or, while it is off, shows a dialog whose OK button is handled by
 * CloudReloginClickListener. The up button in the action bar finishes the activity.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import app.ui2.CloudReloginClickListener;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aboutus);

        Analytics.getInstance(this).logScreen(this, "aboutUsActivity");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView calnolinVersionNumber = (TextView) findViewById(R.id.calnolin_version_number);
        // The version shown is the literal passed as the format argument here, not a value read
        // from the package info.
        calnolinVersionNumber.setText(getString(R.string.calnolin_version_number, "2.19.7"));
        // Five taps on the version number toggle engineering mode
        calnolinVersionNumber.setOnClickListener(new EngineeringModeClickListener());

        final TextView developerLink = findViewById(R.id.develop_text);
        developerLink.setText(getString(R.string.developed_by_calnolin, getString(R.string.calnolin_about)));
        PrintServiceUtils.setupClickableLinks(developerLink, new PrintServiceUtils.LinkClickListener() {
            @Override
            public void onUrlClicked(String url) {
                final String calnolin = getString(R.string.calnolin_about);

                // Only the span whose URL equals the calnolin_about string opens the website. Clicks
                // on any other link are ignored.
                if (calnolin.equals(url)) {
                    // The target is the calnolin_website string with the about page name added by
                    // buildUrl; the same page name is passed again to startWebsiteIntent.
                    final String calnolinUrlWithParams = CalnolinApplication.buildUrl(getString(R.string.calnolin_website), getString(R.string.about_page_name));
                    PrintServiceUtils.startWebsiteIntent(AboutUsActivity.this, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(calnolinUrlWithParams)),
                            getString(R.string.about_page_name));
                }
            }
        });
    }

    /**
     * Five taps on the version number toggle engineering mode.
     */
    public final class EngineeringModeClickListener implements View.OnClickListener {
        /**
         * Reset to zero only when engineering mode is turned off. After the dialog path the count
         * stays at five or more, so every later tap passes the check again.
         */
        public int clickCount = 0;
        /**
         * A field initializer, so it runs when the listener is built inside onCreate, after
         * super.onCreate, when getApplication() already returns the application object.
         */
        public final CalnolinApplication app = (CalnolinApplication)getApplication();

        @Override
        public void onClick(View view) {
            clickCount++;

            if (clickCount >= 5) {
                final AboutUsActivity activity = AboutUsActivity.this;
                CalnolinApplication app = this.app;

                // The flag is kept in app.preferences under engineering_mode_key and reads as
                // false when it was never written.
                final boolean isEngineeringMode = app.preferences.getBoolean("engineering_mode_key", false);

                if (isEngineeringMode) {
                    // apply() writes in the background. The toast confirms the change and the
                    // counter restarts, so another five taps are needed.
                    app.preferences.edit().putBoolean("engineering_mode_key", false).apply();
                    Toast.makeText(AboutUsActivity.this, R.string.engineering_mode_disabled, Toast.LENGTH_LONG).show();
                    clickCount = 0;
                } else {
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    // Inflated with a null parent because the AlertDialog supplies its own
                    // container through setView.
                    View mView = layoutInflater.inflate(R.layout.engineering_mode_dialog, null);
                    EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.editText);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.engineering_mode_title);

                    alertDialogBuilder.setView(mView);

                    // Both buttons get a null listener, so on their own either one simply closes
                    // the dialog.
                    final DialogInterface.OnClickListener listener = null;
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, listener);
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, listener);
                    final AlertDialog dialog = alertDialogBuilder.show();
                    // getButton returns null until the dialog is shown, so the positive button's
                    // listener can only be replaced after show(). Replacing it also bypasses the
                    // dialog's own auto-dismiss on OK, leaving any closing to
                    // CloudReloginClickListener, which gets the text field, this listener, the
                    // activity, the dialog and 0.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CloudReloginClickListener(this, userInputDialogEditText, activity, dialog, 0));
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Returning true marks the up press as handled; any other item goes to the superclass.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
