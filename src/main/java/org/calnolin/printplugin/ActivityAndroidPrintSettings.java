/*
 * Hosts the print plugin's settings screen and shows it only after the licence agreement is
 * accepted. If the application reports acceptance, onCreate shows the settings fragment directly.
 * Otherwise it starts EulaActivity for a result, and the fragment appears only if that result is
 * not a cancel. The nested fragment loads the global and about preferences at once, and adds the
 * preferences that depend on the print service when the service binding calls back. Summaries are
 * recomputed across the whole preference tree after each load, and per key whenever shared
 * preferences change while the fragment is resumed.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Map;

import org.calnolin.printlibrary.MediaSizeMappings;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printplugin.customview.AccountingDialogPreference;
import org.calnolin.printplugin.customview.SecurePrintDialogPreference;
import org.calnolin.printplugin.customview.UnhidePrintersDialogPreference;
import org.calnolin.util.ServiceBinding;

public class ActivityAndroidPrintSettings extends PreferenceActivity {
    /**
     * Request code that onActivityResult uses to pick out the EULA result from any other result
     * delivered to this activity.
     */
    private static final int ACTIVITY_REQUEST_ACCEPT_EULA = 100;
    /**
     * Created lazily in onCreate and used only to reach the support action bar.
     */
    private AppCompatDelegate compatDelegate;

    /**
     * commitAllowingStateLoss lets this run from onActivityResult, which can arrive after the
     * activity's state was saved, where a plain commit would throw IllegalStateException; replace
     * keeps at most one settings fragment in the content view.
     */
    private void showSettingsFragment() {
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Entry point that opens the settings screen for any caller that holds a context.
     */
    public static void launch(Context context){
        Intent intent = new Intent(context, ActivityAndroidPrintSettings.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the EULA closes settings altogether; any other result code counts as
        // acceptance and shows the settings.
        if (requestCode == ACTIVITY_REQUEST_ACCEPT_EULA) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                showSettingsFragment();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged before the EULA check, so the screen view is recorded even if the user goes on to
        // decline.
        Analytics.getInstance(this).logScreen(this, "settingsActivity");

        if (((CalnolinApplication) getApplication()).isEulaAccepted()) {
            showSettingsFragment();
        } else {
            startActivityForResult(new Intent(this, EulaActivity.class), ACTIVITY_REQUEST_ACCEPT_EULA);
        }

        if (compatDelegate == null) {
            compatDelegate = AppCompatDelegate.create(this, null);
        }

        // Null when no action bar is available, in which case Up/Home is simply not enabled.
        ActionBar actionBar = compatDelegate.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is handled like Back, finishing this activity and returning to whatever
                // launched it.
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        
        /**
         * Assigned only inside the bind callback, so it stays null until the service binding
         * completes.
         */
        PrinterStore printerStore;
        private CalnolinPrintService.PrintServiceBinding printServiceBinding;
        private SwitchPreference p2pSwitch = null;

        /**
         * Visits only the top-level entries and leaves categories to updateSummary's recursion;
         * runs once at the end of onCreate for the preferences loaded at once, and again in
         * onBound after the service-backed ones are added.
         */
        final void updateSummaries() {
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                updateSummary(preference);
            }
        }

        private void updateSummary(Preference preference) {
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) preference;

                // Iterates backwards because applySummary may remove the unhide-printers entry
                // from its category; removing index i shifts only items already visited, so with
                // three children, removing index 1 moves index 2 down to a slot that was already
                // handled.
                for (int i = preferenceCategory.getPreferenceCount() - 1; i >= 0; i--) {
                    Preference pref = preferenceCategory.getPreference(i);
                    updateSummary(pref);
                }
            } else {
                applySummary(preference);
            }
        }

        /**
         * The type checks are independent ifs, tested one after another; edit-text fields other
         * than the two named keys keep whatever summary they already have.
         */
        private void applySummary(Preference preference) {
            // Set the summary on the preference
            if (preference instanceof ListPreference) {
                ListPreference pref = (ListPreference) preference;
                // getEntry gives the label matching the current value, so the summary shows the
                // human-readable choice rather than the stored value.
                preference.setSummary(pref.getEntry());
            } // Set the summary on the preference
            if (preference instanceof EditTextPreference) {
                EditTextPreference pref = (EditTextPreference) preference;
                if (pref.getKey().equals(getString(R.string.calnolin_preference_key__job_originating_user))) {
                    preference.setSummary(pref.getText());
                }
                if (pref.getKey().equals(getString(R.string.calnolin_preference_key__ga_tag))) {
                    if (TextUtils.isEmpty(pref.getText())) {
                        // Empty or null text shows a fixed placeholder instead of a blank summary.
                        preference.setSummary("Not configured");
                    } else {
                        preference.setSummary(pref.getText());
                    }
                }
            }

            if (preference instanceof AccountingDialogPreference) {
                // Reads the boolean stored under the preference's own key, treating a
                // never-written key as false.
                if (getPreferenceScreen().getSharedPreferences().getBoolean(preference.getKey(), false)) {
                    preference.setSummary(getString(R.string.calnolin_configured));
                } else {
                    preference.setSummary(getString(R.string.calnolin_notconfigured));
                }
            }

            if (preference instanceof UnhidePrintersDialogPreference) {
                // once used, remove the option and its stored flag
                if (getPreferenceScreen().getSharedPreferences().getBoolean(
                        preference.getKey(), false)) {
                    ((PreferenceCategory) this.findPreference(getResources().getString(
                            R.string.calnolin_preference_key__plugin_setting)))
                            .removePreference(preference);
                    // Removing the key fires onSharedPreferenceChanged while the listener is
                    // registered; by then findPreference no longer finds the removed entry, so no
                    // summary work repeats for it.
                    getPreferenceScreen().getSharedPreferences().edit()
                            .remove(preference.getKey()).apply();
                }
            }

            if (preference instanceof SecurePrintDialogPreference) {
                DialogPreference dialogPreference = (DialogPreference) preference;
                if (getPreferenceScreen().getSharedPreferences().getBoolean(
                        dialogPreference.getKey(), false)) {
                    // A stored true reads as "use when available"; false or an absent key reads as
                    // off.
                    preference.setSummary(getString(R.string.calnolin_use_when_available));
                } else {
                    preference.setSummary(getString(R.string.calnolin_off));
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // One binding per fragment instance, paired with close in onDestroy.
            printServiceBinding = new CalnolinPrintService.PrintServiceBinding(getActivity());

            // Everything in this callback depends on the service, so the calnolin_settings
            // preferences do not exist until binding completes, and they are added after the
            // global and about preferences loaded below.
            printServiceBinding.connect(new ServiceBinding.BindListener() {
                @Override
                public final void onBound(Object o) {
                    CalnolinPrintService service = (CalnolinPrintService) o;
                    addPreferencesFromResource(R.xml.calnolin_settings);
                    // The service's default job options supply the fallback requesting user.
                    CalnolinJobOptions options = service.core.getDefaultJobOptions();
                    final EditTextPreference jobOriginatingUser = (EditTextPreference)
                            findPreference(getString(R.string.calnolin_preference_key__job_originating_user));
                    // A stored user name wins; the service default only fills an empty field, and
                    // setText persists it.
                    if (TextUtils.isEmpty(jobOriginatingUser.getText())) {
                        jobOriginatingUser.setText(options.getRequestingUser());
                    }
                    jobOriginatingUser.setSummary(jobOriginatingUser.getText());

                    jobOriginatingUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Puts the cursor at the end of the existing text when the edit dialog
                            // opens.
                            jobOriginatingUser.getEditText().setSelection(jobOriginatingUser.getEditText().getText().length());
                            return true;
                        }
                    });

                    jobOriginatingUser.setOnPreferenceChangeListener(new EditTextPreference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning false rejects the edit, so an empty user name is never
                            // saved and the previous value stays.
                            return !TextUtils.isEmpty(newValue.toString());
                        }
                    });

                    // Created only once the service is bound; the check that follows uses it to
                    // decide whether the unhide option stays on screen.
                    printerStore = new PrinterStore(getActivity());

                    // if there are no printers of this type, remove the unhide option
                    if (printerStore.getPrintersOfType(3).size() == 0) {
                        PreferenceCategory category = ((PreferenceCategory) SettingsFragment.this.findPreference(
                                getResources().getString(R.string.calnolin_preference_key__plugin_setting)));
                        DialogPreference debugSettings = (DialogPreference) SettingsFragment.this.findPreference(
                                getResources().getString(R.string.calnolin_preference_key__unhide_printer));
                        category.removePreference(debugSettings);
                    }

                    ListPreference mediaSize = (ListPreference) SettingsFragment.this.findPreference
                            (getString(R.string.calnolin_preference_key__media_size));

                    Map<String, String> mediaSizes = MediaSizeMappings.getSupportedMediaSizes(getActivity());

                    // Both arrays get one extra slot for the default choice at index 0; with three
                    // supported sizes they have length four, and indices 1 to 3 are filled from
                    // the map.
                    String[] entryValues = new String[mediaSizes.size() + 1];
                    String[] entries = new String[mediaSizes.size() + 1];

                    entries[0] = getString(R.string.calnolin_use_default_media_size);
                    entryValues[0] = "";

                    int index = 1;

                    // Order follows the map's iteration order; a shared index keeps each label
                    // aligned with its key.
                    for (String key : mediaSizes.keySet()) {
                        entries[index] = mediaSizes.get(key);
                        entryValues[index] = key;

                        index++;
                    }

                    mediaSize.setEntries(entries);
                    mediaSize.setEntryValues(entryValues);

                    // Recomputes summaries now that the service-backed preferences exist, since
                    // the earlier pass in onCreate ran before they were added.
                    updateSummaries();
                }
            });
            // Loaded at once so these sections appear whether or not the service ever binds.
            addPreferencesFromResource(R.xml.global_settings);
            addPreferencesFromResource(R.xml.calnolin_about);
            Preference preference = this.findPreference(getResources().getString(
                    R.string.calnolin_preference_key__website));
            preference.setIntent(new Intent(getActivity(),
                    CalnolinWebsite.class));
            this.findPreference(getActivity().getString(R.string.calnolin_preference_key__application_version)).setSummary("2.5.5");

            PreferenceCategory category = (PreferenceCategory) this.findPreference(
                    getString(R.string.calnolin_preference_key__global_setting));
            // if p2p is not supported by the phone. remove it.
            if (!PrintServiceUtil2.isKernelAtLeast34()) {
                // Removing the P2P switch from the global category takes it out of the screen, so
                // later summary passes and change lookups never reach it.
                category.removePreference((SwitchPreference) this.findPreference(
                        getString(R.string.calnolin_preference_key__enable_p2p)));
            }

            // Covers only the preferences loaded so far, since the service-backed ones arrive
            // later in onBound.
            updateSummaries();
        }

        @Override
        public final void onDestroy() {
            // Releases the service binding opened in onCreate before the fragment is torn down.
            printServiceBinding.close();
            super.onDestroy();
        }

        @Override
        public final void onPause() {
            super.onPause();
            // Paired with registration in onResume, so summaries react to changes only while the
            // fragment is resumed.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                int[] grantResults) {
            //update wifi p2p preference object based on granted permissions
            if (requestCode == 1) {
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial and unchecks the switch.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    p2pSwitch.setChecked(false);
                    return;
                }

                // Ask for a restart of the whole application
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setMessage(getActivity().getResources().getString
                                (R.string.calnolin_preference_title__restart_app))
                        .setPositiveButton(R.string.calnolin_preference_restart_app, new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Ends the whole process, so the app starts again from scratch the
                                // next time it is opened.
                                System.exit(0);
                            }
                        }).show();
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on the screen, such as removed preferences,
            // so applySummary runs only for entries currently shown.
            Preference preference = this.findPreference(key);

            if (preference != null) {
                applySummary(preference);
            }

            if (TextUtils.equals(getString(R.string.calnolin_preference_key__analytics_enabled), key)) {
                Analytics.getInstance(getActivity()).setCollectionEnabled("settingsScreen", true);
            }

            if (TextUtils.equals(getString(R.string.calnolin_preference_key__ga_tag), key)) {
                Analytics.getInstance(getActivity());

            }
        }
    }

}
