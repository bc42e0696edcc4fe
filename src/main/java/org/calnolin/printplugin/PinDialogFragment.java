/*
 * Shows a dialog where the user turns PIN printing on or off and types a PIN, then writes the
 * result into the hosting AdvancedPrintOptionsActivity. onCreateDialog reads "pinLength",
 * "pinEnabled" and "pin" from the fragment arguments, so these must be set before the dialog is
 * shown. The radio group, the text field and the OK button all call refreshPinState, which shows
 * or hides the field and keeps OK disabled while PIN printing is on and the PIN is shorter than
 * minPinLength. The two buttons only set pinConfirmed and dismiss, and onDismiss then either
 * applies the input or drops it.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import timber.log.Timber;

/**
 * Fragment that shows the PIN dialog.
 *
 */
public final class PinDialogFragment extends DialogFragment
        implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * Assigned in onCreateDialog; every listener below relies on them, so they are only usable
     * after the dialog has been created.
     */
    private EditText pinField;
    private CheckBox showPinCheckBox;
    private RadioGroup radioGroup;

    private InputMethodManager inputMethodManager;

    // Variables to store the current state of pin printing.
    private boolean pinEnabled = false;
    /**
     * Set to true only by the OK button, which the keyboard Done action can also trigger;
     * onDismiss reads it to decide between applying and discarding the input.
     */
    private boolean pinConfirmed = false;
    /**
     * Maximum PIN length from the "pinLength" argument; it is used as the input filter limit and
     * as the upper bound in the Done error message, while minPinLength is the lower bound that
     * gates OK.
     */
    private int pinLength;
    private int minPinLength = 4;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the xml for the configuration page
        View root = getActivity().getLayoutInflater().inflate(R.layout.calnolin_secureprint_list_preference, null);

        // Obtain a handle to the InputMethodManager object.
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        // Set the PIN length.
        pinLength = getArguments().getInt("pinLength");

        // Read whether PIN printing is enabled.
        pinEnabled = getArguments().getBoolean("pinEnabled", false);

        // Find the views.
        radioGroup = (RadioGroup) root.findViewById(R.id.radiogroup);
        pinField = (EditText) root.findViewById(R.id.dialog_pwd);
        showPinCheckBox = (CheckBox) root.findViewById(R.id.showpin);
        RadioButton pinOn = (RadioButton) root.findViewById(R.id.RadioButtonOn);

        // Fill in labels
        pinOn.setText((R.string.calnolin_on));

        // Set the max input length and set the PIN.
        InputFilter[] FilterArray = new InputFilter[1];
        // The LengthFilter drops characters beyond pinLength, for example a ninth digit when
        // pinLength is 8; it is installed before setText so the initial PIN passes through it too.
        FilterArray[0] = new InputFilter.LengthFilter(pinLength);
        pinField.setFilters(FilterArray);
        pinField.setText(getArguments().getString("pin", ""));

        // The initial selection is made before the radio listener is attached, so no callback runs
        // while getDialog() has no dialog yet.
        if (pinEnabled) {
            radioGroup.check(R.id.RadioButtonOn);
        } else {
            radioGroup.check(R.id.RadioButtonOff);
        }

        // Add listeners for the UI items
        radioGroup.setOnCheckedChangeListener(this);
        pinField.setOnEditorActionListener(this);
        pinField.addTextChangedListener(this);
        showPinCheckBox.setOnCheckedChangeListener(this);

        // Create the dialog to show the settings.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.calnolin_pinprinting))
                .setView(root)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // A touch outside the dialog no longer closes it, so it closes through its buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);

        // Set the logic for the positive button
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinConfirmed = true;
                dismiss();
            }
        });

        // Set the logic for the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinConfirmed = false;
                dismiss();
            }
        });

        // Check the preference state
        refreshPinState(dialog);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Assumes the host activity is an AdvancedPrintOptionsActivity.
        AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) getActivity();
        if (pinConfirmed) {
            // The current radio state is applied, not the original argument, and the field text is
            // saved as the PIN even when PIN printing was switched off.
            boolean pinStateChangedButNotApplied = pinEnabled;
            String pin = pinField.getText().toString();

            activity.currentOptions.getPinPrinting().setSelection(pinStateChangedButNotApplied);
            activity.currentOptions.setPin(pin);
            activity.refreshOptionViews();
        } else {
            Timber.d("User dismiss so throwing out data");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Show/hide the PIN from view.
        int pinLength = pinField.getText().toString().length();
        // Unchecked masks the digits with PasswordTransformationMethod, and checked shows them as
        // typed.
        if (!isChecked) {
            pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pinField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Swapping the transformation method moves the cursor, so it is put back after the last
        // character of the current text.
        pinField.setSelection(pinLength);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Any radio id other than Off counts as enabled.
        pinEnabled = (radioId != R.id.RadioButtonOff);
        refreshPinState(dialog);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Runs after every edit; for example, typing the fourth character enables OK and clears
        // the error.
        refreshPinState(dialog);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        AlertDialog dialog = (AlertDialog) getDialog();
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // The trimmed text is measured, so "12 " counts as 2 characters; below 4 an error
                // naming the minimum and pinLength is shown, otherwise callOnClick runs the OK
                // handler exactly as a tap would.
                if (pinField.getText().toString().trim().length() < minPinLength) {
                    pinField.setError(getString(R.string.calnolin_error_pin_length, minPinLength, pinLength));

                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                }
                break;
            default:
                break;
        }
        // Returning true consumes every editor action, so the keyboard's own handling of it does
        // not run.
        return true;
    }

    private void refreshPinState(AlertDialog dialog) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Enabled first so that the off state and a long enough PIN both leave OK usable; only PIN
        // on with a short PIN disables it below.
        button.setEnabled(true);

        if (pinEnabled) {
            showPinCheckBox.setVisibility(View.VISIBLE);
            pinField.setVisibility(View.VISIBLE);

            // Put the cursor at the end of the text.
            pinField.setSelection(pinField.getText().length());

            // Set the focus to the text box and open the keyboard.
            pinField.requestFocus();
            inputMethodManager.showSoftInput(pinField, 0);

            // Disable the positive button if the PIN is not required length.
            if (pinField.getText().length() < minPinLength) {
                button.setEnabled(false);
            } else {
                pinField.setError(null);
            }
        } else {
            // GONE also removes the field's space from the layout, and the keyboard is hidden
            // through the field's window token.
            pinField.setVisibility(View.GONE);
            showPinCheckBox.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
        }
    }
}
