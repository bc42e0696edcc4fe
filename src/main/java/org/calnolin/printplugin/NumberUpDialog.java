/*
 * Shows a dialog with two spinners, one for how many pages go on a sheet and one for the order
 * they are laid out in, each filled with labels for the integer codes passed in the argument
 * bundle. setArguments(CalnolinJobOptions) has to be called before the dialog is shown, because
 * onCreateDialog reads the allowed codes and the current choices from getArguments(). The static
 * maps turn codes into string resources, and the spinners hold the localized labels. On OK the
 * selected labels are mapped back to codes and handed to the hosting AdvancedPrintOptionsActivity.
 * The print order spinner is enabled only when print order is supported and the page count is not
 * the "none" label.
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
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printlibrary.CalnolinJobOptions;

public class NumberUpDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {

    private Spinner mNumberUpSpinner;
    private Spinner mPrintOrderSpinner;

    private static final String ARG_NUP = "numberUp";
    private static final String ARG_NUP_ARRAY_VAL = "numberUpArrayValues";
    private static final String ARG_NUP_ORDER_SUPPORT = "printOrderSupported";
    private static final String ARG_NUP_ORDER = "nUpPrintOrder";
    private static final String ARG_NUP_ORDER_VAL = "printOrderArrayValues";

    public static final String TAG = "N-Up Dialog";

    /**
     * Maps page-count codes to label resources. Every code in the argument lists must be a key
     * here: for an unknown code, get returns null, and unboxing it for getString throws a
     * NullPointerException.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> NumberUpStringIds = new HashMap<Integer, Integer>()
    {{
        put(1, R.string.calnolin_none);
        put(2, R.string.calnolin_2in1);
        put(4, R.string.calnolin_4in1);
        put(6, R.string.calnolin_6in1);
        put(8, R.string.calnolin_8in1);
        put(9, R.string.calnolin_9in1);
        put(12, R.string.calnolin_12in1);
        put(16, R.string.calnolin_16in1);
    }};

    /**
     * Maps print order codes 0 to 7 to label resources; the same unknown-code rule applies as for
     * NumberUpStringIds.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> PrintOrderStringIds = new HashMap<Integer, Integer>()
    {{
        put(0, R.string.calnolin_horizontally_from_top_left);
        put(1, R.string.calnolin_vertically_from_top_left);
        put(2, R.string.calnolin_horizontally_from_top_right);
        put(3, R.string.calnolin_vertically_from_top_right);
        put(4, R.string.calnolin_horizontally_from_bottom_left);
        put(5, R.string.calnolin_vertically_from_bottom_left);
        put(6, R.string.calnolin_horizontally_from_bottom_right);
        put(7, R.string.calnolin_vertically_from_bottom_right);
    }};

    private TextView mPrintOrderTxt;

    private boolean mPrintOrderSupported = false;

    /**
     * Set to true only by the positive button. onDismiss reads it, so cancelling with the button
     * or the back key returns no values.
     */
    private boolean mOk = false;

    public NumberUpDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.calnolin_number_up_preference, null);
        initializeViews(view);
        setListener();
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.calnolin_number_up)).setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).show();
        // Touching outside does not close the dialog, but the back key still does, and then mOk
        // stays false.
        dialog.setCanceledOnTouchOutside(false);
        // The buttons can be fetched only after show(), which the builder chain has already
        // called. Replacing their listeners lets mOk be recorded before dismiss() triggers
        // onDismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOk = true;
                dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOk = false;
                dismiss();
            }
        });
        // Has to run after initializeViews, which sets mPrintOrderSupported and the initial
        // spinner selections that refreshView reads.
        refreshView();
        return dialog;
    }

    private void initializeViews(View view) {
        mNumberUpSpinner = (Spinner) view.findViewById(R.id.numberup_spinner);
        mPrintOrderTxt = (TextView) view.findViewById(R.id.printorder_txt);
        mPrintOrderSpinner = (Spinner) view.findViewById(R.id.printorder_spinner);

        ArrayList<String> numberUpValues = new ArrayList<String>(
                supportedNumberUpValues(getArguments().getIntegerArrayList(ARG_NUP_ARRAY_VAL)));
        ArrayAdapter<String> mNumberUpAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, numberUpValues);
        mNumberUpSpinner.setAdapter(mNumberUpAdapter);
        // The current choice is found by its label rather than by position. For example, a current
        // value of 4 gives the calnolin_4in1 string, and that string's index in the adapter list
        // is selected.
        mNumberUpSpinner.setSelection(numberUpValues.indexOf(getString(
                NumberUpStringIds.get(getArguments().getInt(ARG_NUP)))));

        ArrayList<String> printOrderValues = new ArrayList<String>(
                supportedPrintOrderValues(getArguments().getIntegerArrayList(ARG_NUP_ORDER_VAL)));
        // Read here, before refreshView first runs at the end of onCreateDialog.
        mPrintOrderSupported = getArguments().getBoolean(ARG_NUP_ORDER_SUPPORT);
        ArrayAdapter<String> mPrintOrderAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, printOrderValues);
        mPrintOrderSpinner.setAdapter(mPrintOrderAdapter);
        mPrintOrderSpinner.setSelection(printOrderValues.indexOf(getString(
                PrintOrderStringIds.get(getArguments().getInt(ARG_NUP_ORDER)))));

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // On Android 4.4 the spinner popup background is set explicitly
            mNumberUpSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
            mPrintOrderSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
        }
    }

    private void setListener() {
        // Only the page-count spinner is listened to, because its choice alone decides whether the
        // print order spinner is enabled.
        mNumberUpSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Labels keep the order of the codes given, so the spinner lists the options in the order the
     * job options report them.
     */
    private List<String> supportedNumberUpValues(List<Integer> ints) {
        List<String> selectableList = new ArrayList<String>();
        for (int selectable : ints) {
            selectableList.add(getString(NumberUpStringIds.get(selectable)));
        }
        return selectableList;
    }

    private List<String> supportedPrintOrderValues(List<Integer> ints) {
        List<String> selectableList = new ArrayList<String>();
        for (int selectable : ints) {
            selectableList.add(getString(PrintOrderStringIds.get(selectable)));
        }
        return selectableList;
    }

    /**
     * Reverse lookup that compares each map label with the selected text. If nothing matches, it
     * falls back to 1, the code whose label is calnolin_none.
     */
    private int numberUpSelectedItem(String item) {
        for (Map.Entry<Integer, Integer> entry : NumberUpStringIds.entrySet()) {
            if (TextUtils.equals(getString(entry.getValue()), item)) {
                return entry.getKey();
            }
        }
        //Return default value for numberUp
        return 1;
    }

    /**
     * Same reverse lookup for print order; with no match it falls back to code 0.
     */
    private int printOrderSelectedItem(String item) {
        for (Map.Entry<Integer, Integer> entry : PrintOrderStringIds.entrySet()) {
            if (TextUtils.equals(getString(entry.getValue()), item)) {
                return entry.getKey();
            }
        }
        //Return default value for printOrder
        return 0;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for every way the dialog closes, so the values are sent only after OK.
        // The print order code is sent even when its spinner is disabled. The host activity must
        // be an AdvancedPrintOptionsActivity, or the cast throws.
        if (mOk) {
            AdvancedPrintOptionsActivity callingActivity = (AdvancedPrintOptionsActivity) getActivity();
            callingActivity.onNumberUpReturnValues(
                    numberUpSelectedItem(mNumberUpSpinner.getSelectedItem().toString()),
                    printOrderSelectedItem(mPrintOrderSpinner.getSelectedItem().toString()));
        }
    }

    /**
     * Any change of page count re-evaluates whether the print order controls are enabled.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        refreshView();
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void refreshView() {
        if (!mPrintOrderSupported) {
            mPrintOrderSpinner.setEnabled(false);
            mPrintOrderTxt.setEnabled(false);
        } else {
            // The "none" label belongs to code 1, one page per sheet, where the layout order has
            // no effect, so the order controls stay disabled.
            if (mNumberUpSpinner.getSelectedItem().toString()
                    .equals(getString(R.string.calnolin_none))) {
                mPrintOrderSpinner.setEnabled(false);
                mPrintOrderTxt.setEnabled(false);
            } else {
                mPrintOrderSpinner.setEnabled(true);
                mPrintOrderTxt.setEnabled(true);
            }
        }
    }

    /**
     * Helper function used to set the arguments from the Job Options.
     *
     * @param jobOptions Current set of job options
     * @return This dialog with the properly set arguments.
     */
    public NumberUpDialog setArguments(CalnolinJobOptions jobOptions) {

        Bundle args = new Bundle();
        // The selections are unboxed from the job options' generic values, and the available lists
        // are wrapped in new ArrayLists so they can be stored in the Bundle.
        args.putInt(ARG_NUP, (Integer)jobOptions.getNumberUp().getValidSelection());
        args.putIntegerArrayList(ARG_NUP_ARRAY_VAL, new ArrayList<Integer>(jobOptions.getNumberUp().getAvailable()));
        args.putBoolean(ARG_NUP_ORDER_SUPPORT, jobOptions.isPrintOrderSupported());
        args.putInt(ARG_NUP_ORDER, (Integer)jobOptions.getPrintOrder().getValidSelection());
        args.putIntegerArrayList(ARG_NUP_ORDER_VAL, new ArrayList<Integer>(jobOptions.getPrintOrder().getAvailable()));
        setArguments(args);

        return this;
    }

}
