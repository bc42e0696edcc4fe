/*
 * Lets the user switch accounting on or off and enter an accounting user and account id, saved as
 * two strings in shared preferences plus this preference's own boolean. onCreateDialogView builds
 * the view, sets the starting radio state from the current summary and only then attaches the
 * listeners. The radio, text and editor callbacks show or hide the fields and keep OK enabled
 * unless On is chosen with both fields blank. On OK, onDialogClosed saves everything and may pass
 * the ids to a waiting print job through CalnolinPrintService.instance.
 */
package org.calnolin.printplugin.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;

import app.ui2.NotificationHelper;

import timber.log.Timber;

public class AccountingDialogPreference extends DialogPreference
		implements DialogInterface.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener {

	private RadioGroup radioGroup;
	private EditText accountUserIdField;
	private EditText accountIdField;
	private LinearLayout accountingEditLayout;
	private InputMethodManager inputMethodManager;

	public AccountingDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/**
	 * Reloads both saved values into the fields every time they are shown, so edits made before
	 * switching to Off and back are discarded.
	 */
	private void showAccountingFields() {
		String accountUser = getSharedPreferences().getString(
				getContext().getString(R.string.calnolin_preference_key__accounting_user), "");
		String accountId = getSharedPreferences().getString(
				getContext().getString(R.string.calnolin_preference_key__accounting_id), "");
		Timber.d("Accounting user=%s id=%s", accountUser, accountId);
		accountingEditLayout.setVisibility(LinearLayout.VISIBLE);
		accountIdField.setText(accountId);
		// Puts the cursor after the loaded text rather than at its start.
		accountIdField.setSelection(accountIdField.getText().toString().length());
		accountUserIdField.setText(accountUser);
		accountUserIdField.setSelection(accountUserIdField.getText().toString().length());
		accountUserIdField.requestFocus();
		inputMethodManager.showSoftInput(accountUserIdField, 0);
	}

	/**
	 * OK is disabled only when On is chosen and both fields are blank after trimming: user "  "
	 * and id "" disables it, while user "a" with an empty id enables it.
	 */
	private void updateOkButton(AlertDialog dialog) {
		if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButtonOn && accountUserIdField.getText().toString().trim().isEmpty() && accountIdField.getText().toString().trim().isEmpty()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	private void hideAccountingFields() {
		accountingEditLayout.setVisibility(LinearLayout.GONE);
		inputMethodManager.hideSoftInputFromWindow(accountUserIdField.getWindowToken(), 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only reached once the dialog exists, because the text listeners are added after the
		// initial setText calls in onCreateDialogView.
		final AlertDialog dialog = (AlertDialog) getDialog();
		updateOkButton(dialog);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// intentionally not implemented
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        final AlertDialog dialog = (AlertDialog) getDialog();
		if (checkedId == R.id.RadioButtonOff) {
			hideAccountingFields();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			// The check runs on the old field text first; showAccountingFields then calls setText,
			// which fires afterTextChanged and checks the reloaded values again.
			updateOkButton(dialog);
            showAccountingFields();
		}
	}

	@Override
	protected View onCreateDialogView() {
		View view = View.inflate(getContext(), R.layout.calnolin_accounting_list_preference, null);
		inputMethodManager = (InputMethodManager)getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		accountingEditLayout = (LinearLayout) view.findViewById(R.id.accounting_edit_layout);
		radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		accountUserIdField = (EditText) view.findViewById(R.id.accountuserid);
		accountIdField = (EditText) view.findViewById(R.id.accountid);
		// The summary decides the starting state: text equal to the not-configured string,
		// ignoring case, starts Off; any other text starts On and rewrites the summary.
		if (getSummary().toString().equalsIgnoreCase(getContext().getString(R.string.calnolin_notconfigured))) {
			setSummary(getContext().getString(R.string.calnolin_notconfigured));
			radioGroup.check(R.id.RadioButtonOff);
			hideAccountingFields();
		} else {
			setSummary(getContext().getString(R.string.calnolin_configured));
			radioGroup.check(R.id.RadioButtonOn);
			showAccountingFields();
		}
		// Listeners are attached after the initial check and setText calls, so that setup does not
		// reach the callbacks while getDialog has no dialog yet.
		radioGroup.setOnCheckedChangeListener(this);
		accountUserIdField.addTextChangedListener(this);
		accountIdField.addTextChangedListener(this);
		accountIdField.setOnEditorActionListener(this);
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			getSharedPreferences().edit()
					.putString(getContext().getString(R.string.calnolin_preference_key__accounting_user), accountUserIdField.getText().toString())
					.putString(getContext().getString(R.string.calnolin_preference_key__accounting_id), accountIdField.getText().toString())
                    .apply();
			// Stores true only when On is checked; the getPersistedBoolean call below reads this
			// value back, so ids are forwarded only when accounting is On.
			persistBoolean(radioGroup.getCheckedRadioButtonId() == R.id.RadioButtonOn);
			// Opened from a held job's notification: the accounting ids go on to that job.
			CalnolinPrintService service = CalnolinPrintService.instance;
			// The cast requires the preference to be hosted in an Activity; the ids are forwarded
			// only if that Activity's intent carries extraFromPrintFlow set to true.
			if (service != null && service.accountingListener != null && getPersistedBoolean(false)
					&& ((Activity) getContext()).getIntent().getBooleanExtra("extraFromPrintFlow", false)) {
				NotificationHelper.cancelNotification(getContext(), 1003);
				// Argument order is account id first, then user id.
				service.accountingListener.onAccountInfo(accountIdField.getText().toString(), accountUserIdField.getText().toString());
			}
		}
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Runs for any editor action on the account id field. Both fields blank shows an error on
		// the user field and keeps the dialog open.
		if (accountUserIdField.getText().toString().trim().isEmpty() && accountIdField.getText().toString().trim().isEmpty()) {
			accountUserIdField.requestFocus();
			accountUserIdField.setError(getContext().getString(R.string.calnolin_accounting_mandatory_message));
		} else {
			// Records the positive button on DialogPreference, so the dismiss that follows ends in
			// onDialogClosed(true) and the values are saved as if OK was tapped.
			onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			getDialog().dismiss();
		}
		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// intentionally not implemented
	}
}
