/*
 * Builds and immediately shows a dialog that lists, row by row, how a print job's settings compare
 * with a print policy, and reports the user's choice through PolicyDialogListener. The constructor
 * turns the two nested bundles of the data bundle into display strings with buildComparisonList,
 * shows them in a ListView and creates the dialog with Print and Cancel buttons. Print sets
 * accepted before dismissing, and the dismiss listener calls onAccepted when accepted is set and
 * onCancelled otherwise, so Cancel, the back key and an outside dismiss() all end in onCancelled.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Manager for a print policy verification dialog.
 */
public final class PolicyDialog {

    /**
     * Listener interface for the PolicyDialog Class, to be used during the creation
     * of a PolicyDialog instance.
     */
    public interface PolicyDialogListener {
        /**
         * Accept the policy after user verification is provided.
         */
        void onAccepted();

        /**
         * Cancel the policy after user verification is provided.
         */
        void onCancelled();
    }

    /**
     * Written only by the Print button and read in the dismiss listener; it starts false so any
     * other way of closing reports a cancel.
     */
    boolean accepted = false;
    PolicyDialogListener listener;
    private Context context;
    private ListView comparisonList;
    /**
     * Package-visible so a caller can dismiss an earlier instance; such a dismissal runs the
     * dismiss listener too and reports onCancelled.
     */
    AlertDialog dialog;
    private Button printButton;

    /**
     * Creates a new policy dialog object with a list of job values vs policy values as well as
     * providing a mechanism to notify the user an operator action is required to satisfy a policy
     * requirement in order to continue with job submission.
     * @param context Context to be used for this object and related activities
     * @param dataBundle Metadata provided from the CalnolinCore that contains the details to fill the dialog with.
     * @param listener PolicyDialogListener
     */
    public PolicyDialog(Context context, Bundle dataBundle,
                        PolicyDialogListener listener) {
        this.listener = listener;
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.calnolin_policy_dialog, null);

        comparisonList = (ListView) content.findViewById(R.id.policy_comparison_list);
        // Bundle.getBundle returns null for a missing key, and buildComparisonList then returns an
        // empty list, so the dialog shows no rows.
        ArrayList<String> list = new ArrayList<>(buildComparisonList(
            dataBundle.getBundle("job-values-list"),
                dataBundle.getBundle("policy-values-list")));
        // simple_list_item_1 shows each comparison string as a single text row.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, list);
        comparisonList.setAdapter(listAdapter);

        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(R.string.calnolin_print_policy_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel leaves accepted false, so the dismiss listener reports
                                // onCancelled.
                                PolicyDialog.this.dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.calnolin_print_policy_print,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // accepted must be set before dismiss() because the dismiss
                                // listener reads it to choose the callback.
                                accepted = true;
                                PolicyDialog.this.dialog.dismiss();
                            }
                        })
                .create();
        // Applied to the dialog's window before show() so it is in place when the window is
        // displayed.
        CalnolinApplication.setOverlayWindowType(context, dialog.getWindow());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Fetched after show(), since AlertDialog creates its buttons only when shown.
        printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Registered right after show() inside the constructor, before the user can press either
        // button.
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (accepted) {
                            PolicyDialog.this.listener.onAccepted();
                        } else {
                            PolicyDialog.this.listener.onCancelled();
                        }
                    }
                });
    }

    /**
     * Builds an ArrayList of strings containing job values vs policy values
     * paired with "type" of job information (copies, color, etc.)
     * @param jobValues Job values used for the given print job
     * @param policyValues Policy values
     * @return List of strings that describe the job parameters
     */
    private ArrayList<String> buildComparisonList(Bundle jobValues, Bundle policyValues) {
        // Each row is built with the calnolin_print_policy_list_type format from three strings:
        // the setting's name, the job value and the policy value.
        ArrayList<String> V1list = new ArrayList<>();
        int messageID;

        // If either bundle is null nothing is compared and the list stays empty.
        if (jobValues != null && policyValues != null) {

            // A row appears only when the key is present in both bundles; for example job copies
            // 10 and policy copies 1 give a row with the copies label, "10" and "1".
            if (jobValues.containsKey("policy-copies") &&
                    policyValues.containsKey("policy-copies")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String message = context.getString(messageID,
                        context.getString(R.string.calnolin_copies),
                        Integer.toString(jobValues.getInt("policy-copies")),
                        Integer.toString(policyValues.getInt("policy-copies")));

                V1list.add(message);
            }

            if (jobValues.containsKey("policy-color") &&
                    policyValues.containsKey("policy-color")) {
                messageID = R.string.calnolin_print_policy_list_type;

                // Color codes are not shown as numbers: each is mapped through
                // PrintAttributeLabels.colorModes to a string resource id and resolved to its
                // localized text.
                String message = context.getString(messageID,
                        context.getString(R.string.calnolin_color),
                        context.getString(PrintAttributeLabels.colorModes.get(jobValues.getInt("policy-color"))),
                        context.getString(PrintAttributeLabels.colorModes.get(policyValues.getInt("policy-color"))));

                V1list.add(message);
            }

            if (jobValues.containsKey("policy-duplex") &&
                    policyValues.containsKey("policy-duplex")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String message = context.getString(messageID,
                        context.getString(R.string.calnolin_duplex),
                        context.getString(PrintAttributeLabels.duplexModes.get(jobValues.getInt("policy-duplex"))),
                        context.getString(PrintAttributeLabels.duplexModes.get(policyValues.getInt("policy-duplex"))));

                V1list.add(message);
            }

            if (jobValues.containsKey("policy-quality") &&
                    policyValues.containsKey("policy-quality")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String message = context.getString(messageID,
                        context.getString(R.string.calnolin_print_quality),
                        context.getString(PrintAttributeLabels.printQualities.get(jobValues.getInt("policy-quality"))),
                        context.getString(PrintAttributeLabels.printQualities.get(policyValues.getInt("policy-quality"))));

                V1list.add(message);
            }

            if (jobValues.containsKey("policy-number-up") &&
                    policyValues.containsKey("policy-number-up")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String message = context.getString(messageID,
                    context.getString(R.string.calnolin_number_up),
                    context.getString(PrintAttributeLabels.pagesPerSheet.get(jobValues.getInt("policy-number-up"))),
                    context.getString(PrintAttributeLabels.pagesPerSheet.get(policyValues.getInt("policy-number-up"))));

                V1list.add(message);
            }

            // Read once for all finishing rows; when the key is absent it defaults to true, which
            // selects the unrotated staple and punch label maps.
            boolean isPortrait = jobValues.getBoolean("policy-orientation", true);

            if (jobValues.containsKey("policy-finishing") &&
                    policyValues.containsKey("policy-finishing")) {
                // The two arrays are paired by position: job entry i is compared with policy entry
                // i.
                int[] jobOverrides = jobValues.getIntArray("policy-finishing");
                int[] policyOverrides = policyValues.getIntArray("policy-finishing");

                String message;
                String jobAttribute;
                String policyAttribute;

                if (jobOverrides != null && policyOverrides != null) {
                    for (int i = 0; i < jobOverrides.length; i++) {
                        // The kind of finishing is decided from the job code alone, checking
                        // staple, then punch, then fold; the first map that contains it wins.
                        if (PrintAttributeLabels.stapleLocations.containsKey(jobOverrides[i])) {
                            messageID = R.string.calnolin_print_policy_list_type;
                            message = context.getString(R.string.calnolin_staple);
                            jobAttribute = context.getString(
                                    isPortrait ? PrintAttributeLabels.stapleLocations.get(jobOverrides[i]) :
                                            PrintAttributeLabels.stapleLocationsRotated.get(jobOverrides[i]));
                            policyAttribute = context.getString(
                                    isPortrait ? PrintAttributeLabels.stapleLocations.get(policyOverrides[i]) :
                                            PrintAttributeLabels.stapleLocationsRotated.get(policyOverrides[i]));
                        } else if (PrintAttributeLabels.punchLocations.containsKey(jobOverrides[i])) {
                            messageID = R.string.calnolin_print_policy_list_type;
                            message = context.getString(R.string.calnolin_punch);
                            jobAttribute = context.getString(
                                    isPortrait ? PrintAttributeLabels.punchLocations.get(jobOverrides[i]) :
                                            PrintAttributeLabels.punchLocationsRotated.get(jobOverrides[i]));
                            policyAttribute = context.getString(
                                    isPortrait ? PrintAttributeLabels.punchLocations.get(policyOverrides[i]) :
                                            PrintAttributeLabels.punchLocationsRotated.get(policyOverrides[i]));
                        } else if (PrintAttributeLabels.foldTypes.containsKey(jobOverrides[i])) {
                            messageID = R.string.calnolin_print_policy_list_type;
                            message = context.getString(R.string.calnolin_fold);
                            jobAttribute = context.getString(PrintAttributeLabels.foldTypes.get(jobOverrides[i]));
                            policyAttribute = context.getString(PrintAttributeLabels.foldTypes.get(policyOverrides[i]));
                        } else {
                            // If it doesn't contain foldings or punch or staple, then it is a binding
                            messageID = R.string.calnolin_print_policy_list_type;
                            // For a binding the row's name is the binding type itself, and the two
                            // values are fixed as On for the job and Off for the policy, without
                            // reading the policy entry.
                            message = context.getString(PrintAttributeLabels.bindingTypes.get(jobOverrides[i]));
                            jobAttribute = context.getString(R.string.calnolin_on);
                            policyAttribute = context.getString(R.string.calnolin_off);
                        }

                        // One row per finishing entry, so a job array of three codes adds three
                        // rows.
                        String listEntry = context.getString(messageID, message, jobAttribute, policyAttribute);
                        V1list.add(listEntry);
                    }
                }
            }

            if (jobValues.containsKey("policy-account-user") &&
                    policyValues.containsKey("policy-account-user")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String accountObject = context.getString(R.string.calnolin_txt_accounting_user_id);
                String jobAttribute = jobValues.getString("policy-account-user");
                // An empty job value is shown as the no-input text; the policy value is shown as
                // it is.
                if (jobAttribute.isEmpty()) {
                    jobAttribute = context.getString(R.string.calnolin_print_policy_no_input);
                }
                String policyAttribute = policyValues.getString("policy-account-user");

                String message = context.getString(
                        messageID, accountObject, jobAttribute, policyAttribute);
                V1list.add(message);
            }

            if (jobValues.containsKey("policy-account") &&
                    policyValues.containsKey("policy-account")) {
                messageID = R.string.calnolin_print_policy_list_type;
                String accountObject = context.getString(R.string.calnolin_txt_account_id);
                String jobAttribute = jobValues.getString("policy-account");
                if (jobAttribute.isEmpty()) {
                    jobAttribute = context.getString(R.string.calnolin_print_policy_no_input);
                }
                String policyAttribute = policyValues.getString("policy-account");

                String message = context.getString(messageID, accountObject, jobAttribute, policyAttribute);
                V1list.add(message);
            }

            if (jobValues.containsKey("policy-media-type") &&
                    policyValues.containsKey("policy-media-type")) {
                messageID = R.string.calnolin_print_policy_list_type;
                // Media type codes are resolved through PrintAttributeLabels.mediaTypes like the
                // other coded settings.
                int jobMedia = jobValues.getInt("policy-media-type");
                int policyMedia = policyValues.getInt("policy-media-type");

                String message = context.getString(messageID,
                        context.getString(R.string.calnolin_media_type),
                        context.getString(PrintAttributeLabels.mediaTypes.get(jobMedia)),
                        context.getString(PrintAttributeLabels.mediaTypes.get(policyMedia)));

                V1list.add(message);
            }
        }

        // Rows appear in a fixed order: copies, color, duplex, quality, pages per sheet,
        // finishing, accounting user, account and media type.
        return V1list;
    }
}
