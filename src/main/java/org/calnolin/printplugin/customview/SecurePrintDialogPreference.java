/*
 * Lets the user switch PIN-protected printing on or off and enter a PIN, kept in shared
 * preferences next to this preference's own boolean. onCreateDialogView sets the starting radio
 * state from the persisted boolean, then registers listeners. From then on, edits and radio
 * changes enable OK only for a PIN of at least minPinLength characters, and the checkbox switches
 * the PIN between masked and plain text. When the dialog closes, the choice is saved on OK, and a
 * print job waiting on the service's PIN listener gets either the PIN or a cancellation.
 */
package org.calnolin.printplugin.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;

import app.ui2.NotificationHelper;

public class SecurePrintDialogPreference extends DialogPreference
		implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener {

	private RadioGroup radioGroup;
	private EditText pinField;
	private CheckBox showPinCheckBox;
	private InputMethodManager inputMethodManager;
	/**
	 * Shortest PIN that enables OK or is accepted from the keyboard's Done action.
	 */
	private int minPinLength = 4;

	public SecurePrintDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	private void showPinFields() {
		pinField.setVisibility(EditText.VISIBLE);
		showPinCheckBox.setVisibility(EditText.VISIBLE);
		String pin = getSharedPreferences().getString(
				getContext().getString(R.string.calnolin_preference_key__pin), "");
		pinField.setText(pin);
		pinField.setSelection(pinField.getText().toString().length());
		pinField.requestFocus();
		inputMethodManager.showSoftInput(pinField, 0);
	}

	/**
	 * Counts raw length, spaces included: "123" disables OK and "1234" enables it and clears any
	 * earlier error.
	 */
	private void validatePin(AlertDialog dialog) {
		if (pinField.getText().toString().length() < minPinLength) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			pinField.setError(null);
		}
	}

	private void hidePinFields() {
		pinField.setVisibility(EditText.GONE);
		showPinCheckBox.setVisibility(EditText.GONE);
		inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
		final AlertDialog dialog = (AlertDialog) getDialog();
		validatePin(dialog);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// intentionally not implemented
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The cursor position is saved here and restored after the transformation swap, so it
		// stays at the end of the PIN.
		int selectionStart = pinField.getText().toString().length();
		if (!isChecked) {
			pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			pinField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		pinField.setSelection(selectionStart);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (checkedId == R.id.RadioButtonOff) {
			hidePinFields();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			// showPinFields then loads the saved PIN through setText, which fires afterTextChanged
			// and checks that text again.
			validatePin(dialog);
			showPinFields();
		}
	}

	@Override
	protected View onCreateDialogView() {
		View view = View.inflate(getContext(), R.layout.calnolin_secureprint_list_preference, null);
		inputMethodManager = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		pinField = (EditText) view.findViewById(R.id.dialog_pwd);
		showPinCheckBox = (CheckBox) view.findViewById(R.id.showpin);
		getSharedPreferences();
		// The starting state comes from the persisted boolean, defaulting to Off when nothing was
		// saved.
		if (!getPersistedBoolean(false)) {
			setSummary(getContext().getString(R.string.calnolin_off));
			radioGroup.check(R.id.RadioButtonOff);
			hidePinFields();
		} else {
			setSummary(getContext().getString(R.string.calnolin_use_when_available));
			radioGroup.check(R.id.RadioButtonOn);
			showPinFields();
		}
		// Attached only after the initial state is set, so setup does not reach the callbacks
		// before the dialog exists.
		radioGroup.setOnCheckedChangeListener(this);
		pinField.setOnEditorActionListener(this);
		pinField.addTextChangedListener(this);
		showPinCheckBox.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			persistBoolean(radioGroup.getCheckedRadioButtonId() == R.id.RadioButtonOn);
			getSharedPreferences().edit()
					.putString(getContext().getString(R.string.calnolin_preference_key__pin), pinField.getText().toString())
					.apply();
		}
		// Opened from a held job's notification: the PIN goes on to that job, and Cancel cancels it.
		CalnolinPrintService service = CalnolinPrintService.instance;
		// Unlike the save above, this runs on both buttons when the hosting Activity was opened
		// with extraFromPrintFlow. Cancel calls onCancelled, OK with On sends the PIN, and OK with
		// Off forwards nothing.
		if (service != null && service.pinPrintingListener != null
				&& ((Activity) getContext()).getIntent().getBooleanExtra("extraFromPrintFlow", false)) {
			if (!positiveResult) {
				service.pinPrintingListener.onCancelled();
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButtonOn) {
				NotificationHelper.cancelNotification(getContext(), 1003);
				service.pinPrintingListener.onPinInfo(pinField.getText().toString());
			}
		}
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other editor actions are ignored, yet still reported as handled.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// This check trims before counting, unlike validatePin: "123 " enables OK, but Done
			// with it counts 3 characters and shows the error.
			if (pinField.getText().toString().trim().length() >= minPinLength) {
				onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
				getDialog().dismiss();
			} else {
				// The message is formatted with minPinLength and 255 as its two arguments.
				pinField.setError(getContext().getString(R.string.calnolin_error_pin_length, minPinLength, 255));
			}
		}
		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// intentionally not implemented
	}
}
