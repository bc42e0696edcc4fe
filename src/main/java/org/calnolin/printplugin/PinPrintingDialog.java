/*
 * Lets the user switch PIN printing on or off with a radio group and enter a PIN whose length is
 * capped by the maximum given in the arguments. setArguments(boolean, int, String) supplies the
 * initial state and has to be called before the dialog is shown. Each radio change and each text
 * edit runs updateViews, which shows or hides the PIN field and keeps OK disabled while PIN
 * printing is on and the text is shorter than the minimum length. On OK, onDismiss hands the flag
 * and the PIN text to AdvancedPrintOptionsActivity; on any other dismissal the input is dropped.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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

public class PinPrintingDialog extends DialogFragment implements
    RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener,
    CompoundButton.OnCheckedChangeListener, TextWatcher {

    private static final String ARG_PIN_ENABLED = "pinEnabled";
    private static final String ARG_PIN_MAX = "pinLength";
    private static final String ARG_PIN = "pin";

    public static final String TAG = "PinPrintingDialog";

    /**
     * Tracks the radio selection. It starts from the argument, and onCheckedChanged updates it.
     */
    private boolean mPinEnabled = false;

    private boolean mOk = false;
    private CheckBox mPinCheckBox;

    private EditText mPinEditText;

    private int mMaxPinLength;

    /**
     * Used by updateViews and by the Done key check. If the maximum passed in is below 4, the
     * length filter keeps the text under this minimum, so OK stays disabled while PIN printing is
     * on.
     */
    private int mMinPinLength = 4;

    private InputMethodManager mInputMethodManager;

    private RadioGroup mPinRadioGroup;

    public PinPrintingDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
            .inflate(R.layout.calnolin_secureprint_list_preference, null);
        mInputMethodManager = (InputMethodManager) getActivity().getApplicationContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getInt returns 0 when the key is absent, and a LengthFilter of 0 would reject all input.
        mMaxPinLength = getArguments().getInt(ARG_PIN_MAX);
        mPinEnabled = getArguments().getBoolean(ARG_PIN_ENABLED, false);

        // The listeners are attached only after the initial text and radio check are set. If they
        // were attached earlier, those calls would run updateViews while getDialog() is still
        // null.
        findViews(view);
        initializeViews();
        setListener();

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.calnolin_pinprinting)).setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null).show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOk = true;
                    dismiss();
                }
            });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOk = false;
                    dismiss();
                }
            });
        // Runs after show(), because updateViews needs the positive button.
        updateViews(dialog);
        return dialog;
    }

    private void findViews(View view) {
        mPinRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        mPinEditText = (EditText) view.findViewById(R.id.dialog_pwd);
        mPinCheckBox = (CheckBox) view.findViewById(R.id.showpin);
        RadioButton onRadioButton = (RadioButton) view
            .findViewById(R.id.RadioButtonOn);
        onRadioButton.setText(R.string.calnolin_on);
    }

    private void initializeViews() {
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(mMaxPinLength);
        mPinEditText.setFilters(filter);

        // Falls back to an empty field when setArguments was given a null pin.
        mPinEditText.setText(getArguments().getString(ARG_PIN, ""));

        if (mPinEnabled) {
            mPinRadioGroup.check(R.id.RadioButtonOn);
        } else {
            mPinRadioGroup.check(R.id.RadioButtonOff);
        }
    }

    private void setListener() {
        mPinRadioGroup.setOnCheckedChangeListener(this);
        mPinEditText.setOnEditorActionListener(this);
        mPinEditText.addTextChangedListener(this);
        mPinCheckBox.setOnCheckedChangeListener(this);
    }

    private void updateViews(AlertDialog dialog) {
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Enables OK first on each call, then disables it only if PIN printing is on and the text
        // is too short.
        ok.setEnabled(true);
        if (mPinEnabled) {
            setVisiblePin();
            // This check counts the raw length, while the Done key check counts the trimmed
            // length. For example, "  12" passes here at length 4 but fails at Done with length 2.
            if (mPinEditText.getText().length() < mMinPinLength) {
                ok.setEnabled(false);
            } else {
                // Clears an error left by the Done key once the minimum length is reached.
                mPinEditText.setError(null);
            }
        } else {
            setInvisiblePin();
        }
    }

    private void setVisiblePin() {
        mPinCheckBox.setVisibility(View.VISIBLE);
        mPinEditText.setVisibility(View.VISIBLE);
        // Moves the caret to the end, focuses the field and asks for the soft keyboard.
        mPinEditText.setSelection(mPinEditText.getText().length());
        mPinEditText.requestFocus();
        mInputMethodManager.showSoftInput(mPinEditText, 0);
    }

    private void setInvisiblePin() {
        mPinEditText.setVisibility(View.GONE);
        mPinCheckBox.setVisibility(View.GONE);
        // Hides the keyboard using the PIN field's window token.
        mInputMethodManager.hideSoftInputFromWindow(mPinEditText.getWindowToken(), 0);
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        AlertDialog dialog = (AlertDialog)getDialog();

        // Any checked id other than the Off button counts as PIN printing on.
        if (checkedId == R.id.RadioButtonOff) {
            mPinEnabled = false;
        }
        else {
            mPinEnabled = true;
        }

        updateViews(dialog);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cast runs on every dismissal, so the host must always be an
        // AdvancedPrintOptionsActivity.
        AdvancedPrintOptionsActivity callingActivity =
            (AdvancedPrintOptionsActivity) getActivity();
        if (mOk) {
            callingActivity.onPinPrintingReturnValue(mPinEnabled,
                mPinEditText.getText().toString());
        } else {
            Log.d(TAG, "User dismiss so throwing out data");
        }
    }

    @Override public boolean onEditorAction(TextView arg0, int arg1,
        KeyEvent arg2) {
        AlertDialog dialog = (AlertDialog)getDialog();
        //Done Key Pressed
        if (arg1 == EditorInfo.IME_ACTION_DONE) {
            // When the trimmed text is long enough, clicking OK programmatically sets mOk and
            // dismisses the dialog. Otherwise the field shows an error that includes the minimum
            // and maximum lengths.
            if (mPinEditText.getText().toString().trim().length() >= mMinPinLength) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
            } else {
                mPinEditText.setError(getString(R.string.calnolin_error_pin_length,
                    mMinPinLength, mMaxPinLength));
            }
        }
        // Returns true for every editor action, so the editor's default handling never runs.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        // The length is taken first so the caret can be placed back at the end after the
        // transformation method changes.
        int length = mPinEditText.getText().toString().length();
        // An unchecked "show" box masks the PIN; a checked one shows it as plain text.
        if (!isChecked) {
            mPinEditText
                .setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mPinEditText
                .setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        }
        mPinEditText.setSelection(length);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
        return;
    }

    @Override public void onTextChanged(CharSequence s, int start, int before,
        int count) {
        return;
    }

    @Override public void afterTextChanged(Editable s) {
        AlertDialog dialog = (AlertDialog)getDialog();
        // Re-evaluated on every keystroke. Because PIN printing is on while typing, this also
        // calls setVisiblePin each time, which refocuses the field and requests the keyboard.
        updateViews(dialog);
    }

    /**
     * Helper function used to set the arguments of this dialog.
     *
     * @param pinEnabled Whether pin printing is enabled.
     * @param maxPinLength Maximum pin length allowed.
     * @param pin Current pin, may be null.
     * @return This dialog with all necessary and properly formatted arguments.
     */
    public PinPrintingDialog setArguments(boolean pinEnabled, int maxPinLength, String pin) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_PIN_ENABLED, pinEnabled);
        args.putInt(ARG_PIN_MAX, maxPinLength);

        // A null pin is left out of the bundle, and initializeViews then uses an empty string.
        if (pin != null) {
            args.putString(ARG_PIN, pin);
        }
        setArguments(args);

        return this;
    }
}
