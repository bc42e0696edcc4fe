/*
 * Shows a dialog for choosing how many pages go on each sheet and, where supported, the order
 * those pages are laid out in. Allowed values and current choices arrive as fragment arguments as
 * integer codes, which two static maps turn into localized labels for two spinners. The print
 * order controls are enabled only when print order is supported and the number-up choice is not
 * the "none" label, and this is re-checked on every number-up selection. After OK, onDismiss maps
 * the chosen labels back to codes and writes them into the hosting AdvancedPrintOptionsActivity's
 * options.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NumberUpDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Keys are the number-up values the dialog can label, with 1 shown as "none". An argument
     * value missing from this map makes get return null, which then fails when unboxed for
     * getString.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> NUMBER_UP_LABELS = new HashMap<Integer, Integer>() {
        {
            put(1, R.string.calnolin_none);
            put(2, R.string.calnolin_2in1);
            put(4, R.string.calnolin_4in1);
            put(6, R.string.calnolin_6in1);
            put(8, R.string.calnolin_8in1);
            put(9, R.string.calnolin_9in1);
            put(12, R.string.calnolin_12in1);
            put(16, R.string.calnolin_16in1);
        }
    };
    /**
     * Print order codes 0 to 7 each name a starting corner and a horizontal or vertical direction.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> PRINT_ORDER_LABELS = new HashMap<Integer, Integer>() {
        {
            put(0, R.string.calnolin_horizontally_from_top_left);
            put(1, R.string.calnolin_vertically_from_top_left);
            put(2, R.string.calnolin_horizontally_from_top_right);
            put(3, R.string.calnolin_vertically_from_top_right);
            put(4, R.string.calnolin_horizontally_from_bottom_left);
            put(5, R.string.calnolin_vertically_from_bottom_left);
            put(6, R.string.calnolin_horizontally_from_bottom_right);
            put(7, R.string.calnolin_vertically_from_bottom_right);
        }
    };

    private Spinner numberUpSpinner;
    private TextView printOrderText;
    private Spinner printOrderSpinner;
    private boolean printOrderSupported = false;
    /**
     * Set only by the button handlers and read in onDismiss, so a back press or cancel leaves it
     * false and nothing is saved.
     */
    private boolean confirmed = false;

    /**
     * Labels keep the order of vals, so adapter positions line up with the argument list.
     */
    private List<String> toNumberUpLabels(List<Integer> vals) {
        List<String> numberUplabels = new ArrayList<>();
        for (Integer val : vals) {
            numberUplabels.add(getString(NUMBER_UP_LABELS.get(val)));
        }

        return numberUplabels;
    }

    private void updateSpinnerEnabled() {
        if (!printOrderSupported) {
            printOrderSpinner.setEnabled(false);
            printOrderText.setEnabled(false);
        } else if (numberUpSpinner.getSelectedItem().toString().equals(getString(R.string.calnolin_none))) {
            printOrderSpinner.setEnabled(false);
            printOrderText.setEnabled(false);
        } else {
            printOrderSpinner.setEnabled(true);
            printOrderText.setEnabled(true);
        }
    }

    private List<String> toPrintOrderLabels(List<Integer> vals) {
        List<String> printOrderLabels = new ArrayList<>();
        for (Integer val : vals) {
            printOrderLabels.add(getString(PRINT_ORDER_LABELS.get(val)));
        }

        return printOrderLabels;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.calnolin_number_up_preference, null);
        numberUpSpinner = (Spinner) dialogLayout.findViewById(R.id.numberup_spinner);
        printOrderText = (TextView) dialogLayout.findViewById(R.id.printorder_txt);
        printOrderSpinner = (Spinner) dialogLayout.findViewById(R.id.printorder_spinner);

        // Set up up spinner choices
        List<Integer> args = getArguments().getIntegerArrayList("numberUpArrayValues");
        List<String> labels = toNumberUpLabels(args);
        ArrayList<String> items = new ArrayList<>(labels);
        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        numberUpSpinner.setAdapter(spinnerAdapter);

        int foo = getArguments().getInt("numberUp");
        String idx = getString(NUMBER_UP_LABELS.get(foo));
        // The selection is found by label, so the current numberUp must also be one of
        // numberUpArrayValues for its position to be found.
        numberUpSpinner.setSelection(items.indexOf(idx));

        args = getArguments().getIntegerArrayList("printOrderArrayValues");
        labels = toPrintOrderLabels(args);
        items = new ArrayList<>(labels);

        // Read before updateSpinnerEnabled runs at the end of onCreateDialog, which depends on it.
        printOrderSupported = getArguments().getBoolean("printOrderSupported");

        spinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        printOrderSpinner.setAdapter(spinnerAdapter);

        foo = getArguments().getInt("nUpPrintOrder");
        idx = getString(PRINT_ORDER_LABELS.get(foo));
        printOrderSpinner.setSelection(items.indexOf(idx));

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            numberUpSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
            printOrderSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
        }

        numberUpSpinner.setOnItemSelectedListener(this);
        // Buttons get null listeners here and real ones after show(), because getButton returns
        // the buttons only once the dialog is shown.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.calnolin_number_up))
                .setView(dialogLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        alertDialog.setCanceledOnTouchOutside(false);
        Button dialogPositiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // This replaces the default handler, so the flag is set before dismiss() triggers
        // onDismiss.
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        Button dialogNegativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        updateSpinnerEnabled();
        return alertDialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (confirmed) {
            AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) getActivity();
            // Defaults of 1 and 0 are used when no label matches.
            int value = 1;
            String spinnerValue = numberUpSpinner.getSelectedItem().toString();
            // Reverse lookup: each map entry's label is loaded and compared with the selected
            // text. For example, if the 4in1 label is selected, the entry with key 4 matches and
            // value becomes 4.
            for (Map.Entry<Integer, Integer> entry : NUMBER_UP_LABELS.entrySet()) {
                if (TextUtils.equals(getString(entry.getValue()), spinnerValue)) {
                    value = entry.getKey();
                    break;
                }
            }
            int printOrder = 0;
            spinnerValue = printOrderSpinner.getSelectedItem().toString();
            for (Map.Entry<Integer, Integer> entry : PRINT_ORDER_LABELS.entrySet()) {
                if (TextUtils.equals(getString(entry.getValue()), spinnerValue)) {
                    printOrder = entry.getKey();
                    break;
                }
            }
            // Both values are written even when the print order spinner was disabled.
            // refreshOptionViews then redraws the activity from the updated options.
            activity.currentOptions.setNumberUpValue(value);
            activity.currentOptions.setPrintOrderValue(printOrder);
            activity.refreshOptionViews();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each number-up change re-runs the rule that enables or disables the print order
        // controls.
        updateSpinnerEnabled();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
