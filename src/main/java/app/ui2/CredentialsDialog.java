/*
 * Builds and shows a login dialog for a printer, prefilled with a known user name, and reports the
 * outcome to a listener once the dialog closes. Both buttons only dismiss the dialog, and OK sets
 * the accepted flag first. The one dismiss listener reads that flag and calls either onAccepted,
 * with the typed credentials and the remember-me state, or onRejected. A text watcher on both
 * fields keeps OK disabled while the typed credentials are empty.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.print.PrinterInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.calnolin.printlibrary.Credentials;
import org.calnolin.printplugin.R;

import timber.log.Timber;

public final class CredentialsDialog
{
	public interface CredentialsListener
	{
		void onAccepted(Credentials credentials, boolean rememberPassword);
		void onRejected();
	}

	public final PrinterInfo printerInfo;
	public final CredentialsListener listener;
	public final AlertDialog dialog;
	public final EditText usernameField;
	public final EditText passwordField;
	public final Button okButton;
	/**
	 * Set only by the OK button before it dismisses; Cancel, a back-key cancel or an outside
	 * dismiss leave it false and lead to onRejected.
	 */
	public boolean accepted = false;

	public CredentialsDialog(Context context, PrinterInfo printerInfo, Credentials existingCredentials, String title, CredentialsListener listener)
	{
		this.printerInfo = printerInfo;
		this.listener = listener;

		final LayoutInflater dialogInflater = LayoutInflater.from(context);
		final View dialogContentView = dialogInflater.inflate(R.layout.calnolin_auth_dialog, null);

		usernameField = dialogContentView.findViewById(R.id.username);
		passwordField = dialogContentView.findViewById(R.id.user_password);

		// Only the user name is copied from existingCredentials; the password field keeps its
		// inflated content.
		usernameField.setText(existingCredentials.getUserName());

		CheckBox showPassword = dialogContentView.findViewById(R.id.show_password);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked shows the password as plain text; unchecked masks it again.
				if (isChecked)
					passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(dialogContentView);
		// 弹窗标题是打印机的名称Printer name
		dialogBuilder.setTitle(title);

		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The dialog field is read at click time because it is assigned only after the
				// builder creates the dialog, and the null check covers that ordering.
				AlertDialog shownDialog = CredentialsDialog.this.dialog;
				if (shownDialog != null && shownDialog.isShowing())
					shownDialog.dismiss();
			}
		});

		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				CredentialsDialog.this.accepted = true;
				AlertDialog shownDialog = CredentialsDialog.this.dialog;
				if (shownDialog != null && shownDialog.isShowing())
					shownDialog.dismiss();
			}
		});

		dialog = dialogBuilder.create();
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// AlertDialog creates its buttons during show(), so this lookup has to come after show().
		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);


		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (accepted)
				{
					Timber.d("Accepting credentials");
					// The remember-me checkbox is read at dismissal, so its final state is what
					// gets reported.
					listener.onAccepted(getCredentials(), ((CheckBox) dialogContentView.findViewById(R.id.remember_me)).isChecked());
				}
				else
				{
					Timber.d("Rejecting credentials");
					listener.onRejected();
				}
			}
		});

		TextWatcher watcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Re-checked after every edit to either field, so whether OK is enabled follows
				// Credentials.isEmpty for the current text.
				boolean isEmpty = getCredentials().isEmpty();
				okButton.setEnabled(! isEmpty);
			}
		};

		usernameField.addTextChangedListener(watcher);
		passwordField.addTextChangedListener(watcher);

		// Sets the starting state, because the watcher fires only on later edits; a prefilled user
		// name with a blank password is checked here.
		okButton.setEnabled(! getCredentials().isEmpty());
	}

	public Credentials getCredentials()
	{
		// Builds a fresh Credentials from the current text on each call, so it reflects every edit
		// made so far.
		return new Credentials(usernameField.getText().toString(), passwordField.getText().toString());
	}
}
