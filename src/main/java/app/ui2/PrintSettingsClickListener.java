/*
 * Handles taps on child rows of the print settings ExpandableListView and picks the action by
 * group and child position. Option rows call act.showOptionDialog with labels, values, a
 * preference key, the row's current value, the child position and a default value. PIN, accounting
 * and hidden-printer rows show DialogFragments wired with objects taken from the activity. The
 * last section opens a user name dialog, a web page or legal notice screens. Nothing runs until
 * the activity's print service binding has a service, and onChildClick returns false in every
 * path.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import app.printui.AccountingDialogFragment;
import app.printui.HiddenPrinterDialog;
import app.printui.PinDialogFragment;
import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.LegalNoticeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

public final class PrintSettingsClickListener implements ExpandableListView.OnChildClickListener {
    public final ActivityAndroidPrintSettings activity;

    public PrintSettingsClickListener(ActivityAndroidPrintSettings activity
    ) {
        this.activity = activity;
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        final ActivityAndroidPrintSettings act = activity;
        // When getService() returns null the tap goes straight to return false and no dialog
        // opens, so every setting here waits for the bound service.
        if (act.printServiceBinding.getService() != null) {
            // Group and child positions are hard-wired to the order of act.keys and of each item
            // list in itemsByKey. Reordering either list without changing these cases opens the
            // wrong dialog or writes the wrong preference key.
            switch (groupPosition) {
                case 0:
                    switch (childPosition) {
                        case 0:
                            // Without a "Duplex" setting in act.prefs, labels and values come from
                            // the resource arrays. With one, the choice narrows to two built-in
                            // labels.
                            if (!act.prefs.hasSetting("Duplex")) {
                                // The current value passed in is the value field of the tapped
                                // row, found as
                                // itemsByKey.get(keys.get(groupPosition)).get(childPosition).
                                // Every option row below reads it the same way.
                                act.showOptionDialog(act.keys.get(groupPosition),
                                        act.getResources().getStringArray(R.array.calnolin_duplexPrefs),
                                        act.getResources().getStringArray(R.array.calnolin_duplexPrefsValues),
                                        act.getString(R.string.calnolin_preference_key__duplex),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition,
                                        "0");
                            } else {
                                // Labels pair with values by index, so the long-edge label stores
                                // "0" and the short-edge label stores "1".
                                String[] optionsList = new String[]{
                                        act.getString(R.string.calnolin_duplex_long),
                                        act.getString(R.string.calnolin_duplex_short)
                                };
                                act.showOptionDialog(act.keys.get(groupPosition), optionsList,
                                        new String[]{"0", "1"},
                                        act.getString(R.string.calnolin_preference_key__duplex),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition,
                                        "0");
                            }
                            break;

                        case 1:
                            // With a "Color" setting present only the black-and-white option
                            // remains, so its value "1" is also passed as the default instead of
                            // "0".
                            if (!act.prefs.hasSetting("Color")) {
                                act.showOptionDialog(act.keys.get(groupPosition),
                                        act.getResources().getStringArray(R.array.calnolin_colorPrefs),
                                        act.getResources().getStringArray(R.array.calnolin_colorPrefsValues),
                                        act.getString(R.string.calnolin_preference_key__color),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition,
                                        "0");
                            } else {
                                String[] optionsList = new String[]{
                                        act.getString(R.string.calnolin_use_black_and_white)
                                };
                                act.showOptionDialog(act.keys.get(groupPosition), optionsList,
                                        new String[]{
                                                "1"
                                        },
                                        act.getString(R.string.calnolin_preference_key__color),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition,
                                        "1");
                            }
                            break;

                        case 2:
                            // Orientation always uses the resource arrays, with default "0".
                            act.showOptionDialog(act.keys.get(groupPosition),
                                    act.getResources().getStringArray(R.array.calnolin_orientationPrefs),
                                    act.getResources().getStringArray(R.array.calnolin_orientationPrefsValues),
                                    act.getString(R.string.calnolin_preference_key__orientation),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition,
                                    "0");
                            break;

                        case 3:
                            // Document and photo quality share one pair of arrays. They differ
                            // only in the preference key and the default, which is "4" here and
                            // "5" for photo.
                            act.showOptionDialog(act.keys.get(groupPosition),
                                    act.getResources().getStringArray(R.array.calnolin_qualityPrefs),
                                    act.getResources().getStringArray(R.array.calnolin_qualityPrefsValues),
                                    act.getString(R.string.calnolin_preference_key__quality_document),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition, "4");
                            break;

                        case 4:
                            act.showOptionDialog(act.keys.get(groupPosition),
                                    act.getResources().getStringArray(R.array.calnolin_qualityPrefs),
                                    act.getResources().getStringArray(R.array.calnolin_qualityPrefsValues),
                                    act.getString(R.string.calnolin_preference_key__quality_photo),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition, "5");
                            break;
                    }
                    break;

                case 1:
                    switch (childPosition) {
                        // Media size and media type rows take their options from the activity at
                        // tap time rather than from fixed resource arrays.
                        case 0:
                            // getMediaSizeOptions() is called once for the labels and once for the
                            // values. Both calls must return lists of the same order and length,
                            // or labels will not line up with their values.
                            act.showOptionDialog(act.keys.get(groupPosition),
                                    act.getMediaSizeOptions().first.toArray(new String[0]),
                                    act.getMediaSizeOptions().second.toArray(new String[0]),
                                    act.getString(R.string.calnolin_preference_key__media_size),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition, "");
                            break;

                        case 1:
                            // options is declared in this case and only assigned in the next one,
                            // because every case of a switch shares one block scope. Media type
                            // options are looked up per preference key, so the photo and document
                            // rows can offer different lists, and both default to "11".
                            Pair<ArrayList<String>, ArrayList<String>> options = act.getMediaTypeOptions(act.getString(R.string.calnolin_preference_key__photo_media_type));

                            act.showOptionDialog(act.keys.get(groupPosition),
                                    options.first.toArray(new String[0]),
                                    options.second.toArray(new String[0]),
                                    act.getString(R.string.calnolin_preference_key__photo_media_type),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition, "11");
                            break;

                        case 2:
                            options = act.getMediaTypeOptions(act.getString(R.string.calnolin_preference_key__document_media_type));

                            act.showOptionDialog(act.keys.get(groupPosition),
                                    options.first.toArray(new String[0]),
                                    options.second.toArray(new String[0]),
                                    act.getString(R.string.calnolin_preference_key__document_media_type),
                                    act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                    childPosition, "11");
                            break;
                    }
                    break;

                case 2:
                    switch (childPosition) {
                        case 0:
                            // With an "Ssl" setting present, only the "always" option with value
                            // "0" is offered.
                            if (!act.prefs.hasSetting("Ssl")) {
                                act.showOptionDialog(act.keys.get(groupPosition),
                                        act.getResources().getStringArray(R.array.calnolin_sslPrefs),
                                        act.getResources().getStringArray(R.array.calnolin_sslPrefsValues),
                                        act.getString(R.string.calnolin_preference_key__ssl_enabled),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition, "0");
                            } else {
                                act.showOptionDialog(act.keys.get(groupPosition),
                                        new String[]{act.getString(R.string.calnolin_always)},
                                        new String[]{"0"},
                                        act.getString(R.string.calnolin_preference_key__ssl_enabled),
                                        act.itemsByKey.get(act.keys.get(groupPosition)).get(childPosition).value,
                                        childPosition, "0");
                            }
                            break;

                        case 1:
                            // A null intent and a missing extra both count as not coming from the
                            // print flow.
                            Intent intent = act.getIntent();
                            boolean fromPrintFlow =
                                    intent != null ? intent.getBooleanExtra("extraFromPrintFlow", false) : false;
                            String preference = act.getString(R.string.calnolin_preference_key__pinprint_enabled);
                            // The Bundle capacity of 1 is only an initial size, so both entries
                            // still fit.
                            Bundle args = new Bundle(1);
                            args.putString("key", preference);
                            args.putBoolean("fromPrintFlow", fromPrintFlow);
                            PinDialogFragment pinDialog = new PinDialogFragment();
                            pinDialog.setArguments(args);
                            // Only in the print flow does the fragment receive the service
                            // binding. Otherwise its serviceBinding field keeps whatever
                            // PinDialogFragment sets it to.
                            if (fromPrintFlow) {
                                pinDialog.serviceBinding = act.printServiceBinding;
                            }
                            // The binding and the callback are plain fields set before show(),
                            // while the key and fromPrintFlow travel in the arguments Bundle.
                            pinDialog.callback = act.pinCallback;
                            // Fragments are shown on the activity's support FragmentManager under
                            // fixed tags: "SecurePrinterDialogFragment" here, and
                            // "accountingDialogFragment" and "unhidePrintersDialogFragment" below.
                            pinDialog.show(act.getSupportFragmentManager(), "SecurePrinterDialogFragment");

                            break;

                        case 2:
                            // Only offered while the accounting ids are not both set
                            if (!(act.prefs.hasSetting("AccountingUserId") &&
                                    act.prefs.hasSetting("AccountId"))) {
                                // Same setup as the PIN row, but with the accounting key,
                                // accountingCallback and its own tag. When both accounting ids are
                                // set, the tap does nothing.
                                Intent intent1 = act.getIntent();
                                boolean fromPrintFlow1 =
                                        intent1 != null ? intent1.getBooleanExtra("extraFromPrintFlow", false) : false;
                                String preference1 = act.getString(R.string.calnolin_preference_key__accounting_enabled);
                                Bundle args1 = new Bundle(1);
                                args1.putString("key", preference1);
                                args1.putBoolean("fromPrintFlow", fromPrintFlow1);
                                AccountingDialogFragment accountingDialog = new AccountingDialogFragment();
                                accountingDialog.setArguments(args1);
                                if (fromPrintFlow1) {
                                    accountingDialog.printServiceBinding = act.printServiceBinding;
                                }
                                accountingDialog.settingsCallback = act.accountingCallback;
                                accountingDialog.show(act.getSupportFragmentManager(), "accountingDialogFragment");
                            }
                            break;
                    }
                    break;

                case 3:
                    switch (childPosition) {
                        case 0:
                            // Text dialog for the job user name. It is prefilled,
                            // DialogClickHandler handles OK and DialogButtonHandler handles
                            // Cancel, each built with 0.
                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                            builder.setTitle(act.getString(R.string.calnolin_auth_username));
                            final EditText editText = new EditText(act);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            // setPadding takes pixels, so the inset's visible size changes with
                            // screen density.
                            editText.setPadding(60, 50, 0, 20);
                            editText.setLayoutParams(linearParams);

                            /* use the stored job originating user if there is one,
                             * else the value shown as the first item of the about list */
                            if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.calnolin_preference_key__job_originating_user), "")))
                                editText.setText(PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.calnolin_preference_key__job_originating_user), ""));
                            else {
                                // This needs an itemsByKey entry under the menu_about string with
                                // at least one item; otherwise get returns null or get(0) throws.
                                String authValue = act.itemsByKey.get(act.getString(R.string.menu_about)).get(0).title;
                                editText.setText(authValue);
                            }
                            builder.setView(editText);
                            // AlertDialog buttons dismiss the dialog after their listener runs, so
                            // neither handler has to close it.
                            builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(act, editText, 0));
                            builder.setNegativeButton(android.R.string.cancel, new DialogButtonHandler(0));
                            // show() both creates and displays the dialog, so no reference to it
                            // is kept.
                            builder.show();
                            break;

                        case 1:
                            Analytics.getInstance(act);
                            break;

                        case 2:
                            // The page name string is used both to build the URL and as the last
                            // argument of startWebsiteIntent.
                            Uri uri = Uri.parse(CalnolinApplication.buildUrl(act.getString(R.string.calnolin_website),
                                    act.getString(R.string.settings_page_name)));
                            // ACTION_VIEW with the built Uri lets the system choose an app to open
                            // the page.
                            Intent settingPage = new Intent(Intent.ACTION_VIEW, uri);
                            PrintServiceUtils.startWebsiteIntent(act, settingPage, act.getString(R.string.settings_page_name));
                            break;

                        case 3:
                            // Children 3 to 7 each pass a different key string to
                            // LegalNoticeActivity.N.
                            LegalNoticeActivity.N(act, "eula");
                            break;

                        case 4:
                            LegalNoticeActivity.N(act, "open-source-licenses");
                            break;

                        case 5:
                            LegalNoticeActivity.N(act, "privacy");
                            break;

                        case 6:
                            LegalNoticeActivity.N(act, "cookie");
                            break;

                        case 7:
                            LegalNoticeActivity.N(act, "analytics");
                            break;
                    }
                    break;

                // Groups 4 and 5 share one handler, and only their first child reacts.
                case 4:
                case 5:
                    if (childPosition == 0) {
                        String preference2 = act.getString(R.string.calnolin_preference_key__unhide_printer);
                        Bundle args2 = new Bundle(1);
                        args2.putString("key", preference2);
                        HiddenPrinterDialog hiddenPrinterDialog = new HiddenPrinterDialog();
                        hiddenPrinterDialog.setArguments(args2);
                        // The dialog reports through act.listener, and its argument key is the
                        // unhide-printer preference.
                        hiddenPrinterDialog.listener = act.listener;
                        hiddenPrinterDialog.show(act.getSupportFragmentManager(), "unhidePrintersDialogFragment");
                    }
                    break;

                // Any other group does nothing, and so do children not listed in a handled group.
                default:
                    break;
            }
        }

        // Returning false tells ExpandableListView that the click was not consumed.
        return false;
    }
}
