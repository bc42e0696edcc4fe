/*
 * Lets the user choose a pages-per-sheet value and a page order, and writes both back to
 * AdvancedPrintOptionsActivity. onCreateDialog fills two spinners from integer lists in the
 * fragment arguments, turns each value into a localized label through the two static maps, and
 * preselects the current values. The OK and Cancel buttons only set applyRequested and dismiss.
 * onDismiss then turns the selected labels back into integers by reverse lookup in the same maps.
 * updateSpinnerState enables the print-order controls only when ordering is supported and a
 * number-up value other than the calnolin_none label is chosen.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printplugin.AdvancedPrintOptionsActivity;
import org.calnolin.printplugin.R;

/**
 * Dialog for setting NUp options.
 */
public final class NumberUpDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
  public Spinner numberUpSpinner;
  public Spinner printOrderSpinner;
  public TextView printOrderText;
  /**
   * Only the OK button sets this to true, and onDismiss applies the selection only when it is
   * true, so Cancel, back or any other dismissal discards the choice.
   */
  public boolean applyRequested = false;
  /**
   * Copied from the printOrderSupported argument; when it is false, the print-order controls stay
   * disabled whatever number-up value is picked.
   */
  public boolean printOrderSupported = false;

  @SuppressLint("UseSparseArrays")
  public static final NumberUpLabelMap numberUpLabels = new NumberUpLabelMap();
  @SuppressLint("UseSparseArrays")
  public static final PrintOrderLabelMap printOrderLabels = new PrintOrderLabelMap();

  // Helper class to display localized label names for the number-up settings
  static class NumberUpLabelMap extends HashMap<Integer, Integer> {
    {
      // Keys are number-up values and the values are label resources. Every value in
      // numberUpArrayValues, and the numberUp argument, must be a key here, or the null from get
      // is unboxed and throws NullPointerException. Key 1 holds the calnolin_none label that
      // updateSpinnerState tests for.
      put(1, R.string.calnolin_none);
      put(2, R.string.calnolin_2in1);
      put(4, R.string.calnolin_4in1);
      put(6, R.string.calnolin_6in1);
      put(8, R.string.calnolin_8in1);
      put(9, R.string.calnolin_9in1);
      put(12, R.string.calnolin_12in1);
      put(16, R.string.calnolin_16in1);
      }
  }
  // Helper class to display localized label names for the print-order settings
  static class PrintOrderLabelMap extends HashMap<Integer, Integer> {
    {
      // Keys 0 to 7 are print-order codes; every value in printOrderArrayValues, and
      // nUpPrintOrder, needs an entry here for the same reason.
      put(0, R.string.calnolin_horizontally_from_top_left);
      put(1, R.string.calnolin_vertically_from_top_left);
      put(2, R.string.calnolin_horizontally_from_top_right);
      put(3, R.string.calnolin_vertically_from_top_right);
      put(4, R.string.calnolin_horizontally_from_bottom_left);
      put(5, R.string.calnolin_vertically_from_bottom_left);
      put(6, R.string.calnolin_horizontally_from_bottom_right);
      put(7, R.string.calnolin_vertically_from_bottom_right);
    }
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.calnolin_number_up_preference, null);

    numberUpSpinner = (Spinner) view.findViewById(R.id.numberup_spinner);
    printOrderText = (TextView) view.findViewById(R.id.printorder_txt);
    printOrderSpinner = (Spinner) view.findViewById(R.id.printorder_spinner);
    List<Integer> numberUpOptions = getArguments().getIntegerArrayList("numberUpArrayValues");
    List<String> numberUpChoices = new ArrayList<>();

    // Create and set the number-up adapter.
    for (Integer numberUpOptionValue : numberUpOptions) {
      String optionName = getString(numberUpLabels.get(numberUpOptionValue));
      numberUpChoices.add(optionName);
    }
    ArrayAdapter<String> numberUpSpinnerAdapter = new ArrayAdapter<>(
        getActivity(), R.layout.common_spinner_item, new ArrayList<>(numberUpChoices));
    numberUpSpinner.setAdapter(numberUpSpinnerAdapter);
    // Preselection goes through the label text: the current numberUp value becomes its label
    // string, and getPosition finds that string in the adapter.
    numberUpSpinner.setSelection(numberUpSpinnerAdapter.getPosition(getString(numberUpLabels.get(getArguments().getInt("numberUp")))));
    List<Integer> printOrderOptions = getArguments().getIntegerArrayList("printOrderArrayValues");
    List<String> printOrderChoices = new ArrayList<>();

    // Create and set the Print-order adapter.
    for (Integer printOrderOptionValue : printOrderOptions) {
      String optionName = getString(printOrderLabels.get(printOrderOptionValue));
      printOrderChoices.add(optionName);
    }
    ArrayAdapter<String> printOrderSpinnerAdapter = new ArrayAdapter<>(
        getActivity(), R.layout.common_spinner_item, new ArrayList<>(printOrderChoices));
    // Must be read before updateSpinnerState runs at the end of this method, because that call
    // depends on it.
    printOrderSupported = getArguments().getBoolean("printOrderSupported");
    printOrderSpinner.setAdapter(printOrderSpinnerAdapter);
    printOrderSpinner.setSelection(printOrderSpinnerAdapter.getPosition(getString(printOrderLabels.get(getArguments().getInt("nUpPrintOrder")))));

    numberUpSpinner.setOnItemSelectedListener(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    String title = getString(R.string.calnolin_number_up);
    builder.setTitle(title);
    builder.setView(view);
    // These null listeners are replaced after show(). The replacement View listeners do not close
    // the dialog on their own, so each one calls dismiss() itself.
    builder.setPositiveButton(android.R.string.ok, null);
    builder.setNegativeButton(android.R.string.cancel, null);
    AlertDialog dialog = builder.show();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyRequested = true;
        dismiss();
      }
    });
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        applyRequested = false;
        dismiss();
      }
    });
    // Sets the enabled state for the preselected number-up value; later changes arrive through
    // onItemSelected.
    updateSpinnerState();

    return dialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // Reverse lookup compares the selected text with each label's localized string and takes the
    // matching key. For example, if the spinner shows getString(R.string.calnolin_4in1), newValue
    // becomes 4. If no label matches, the defaults of 1 and 0 are kept.
    if (applyRequested) {
      AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) getActivity();
      String numberUpChoice = numberUpSpinner.getSelectedItem().toString();
      int newValue = 1;
      for (Map.Entry<Integer, Integer> indexEntry : numberUpLabels.entrySet()) {
        if (TextUtils.equals(getString(indexEntry.getValue()), numberUpChoice)) {
          newValue = indexEntry.getKey();
          break;
        }
      }
      String printOrderChoice = printOrderSpinner.getSelectedItem().toString();
      int printOrderValue = 0;
      for (Map.Entry<Integer, Integer> indexEntry : printOrderLabels.entrySet()) {
        if (TextUtils.equals(getString(indexEntry.getValue()), printOrderChoice)) {
          printOrderValue = indexEntry.getKey();
          break;
        }
      }
      // The values are written, the event logged and the option views refreshed only on apply.
      activity.currentOptions.setNumberUpValue(newValue);
      activity.currentOptions.setPrintOrderValue(printOrderValue);
      activity.analytics.logEventWithParam("option_selection", "action" ,"optionsNumberUp");
      activity.refreshOptionViews();
    }
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    updateSpinnerState();
  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Enable or disable the print-order spinners and label based on number-up spinner selection
   */
  public final void updateSpinnerState() {
    // For example, with ordering supported, choosing the calnolin_none label (value 1) disables
    // both controls, while choosing the 4-in-1 label enables them.
    if (!printOrderSupported) {
      printOrderSpinner.setEnabled(false);
      printOrderText.setEnabled(false);
    } else {
      String numberUpChoice = numberUpSpinner.getSelectedItem().toString();
      if (numberUpChoice.equals(getString(R.string.calnolin_none))) {
        printOrderSpinner.setEnabled(false);
        printOrderText.setEnabled(false);
      } else {
        printOrderSpinner.setEnabled(true);
        printOrderText.setEnabled(true);
      }
    }
  }
}
