/*
 * Asks for a username and password for one printer in an AlertDialog and reports the outcome
 * through CredentialsCallback. The constructor does all the work: it builds and shows the dialog,
 * then wires the text watchers and the dismiss listener. Each way the dialog closes ends in that
 * dismiss listener, which calls onSubmit with the typed credentials and the remember-me state only
 * when OK set accepted, and onCancel otherwise. If CalnolinApplication.shouldRequestOverlay
 * returns true, the constructor only shows a toast and returns, so no dialog exists and no
 * callback ever runs.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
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
import android.widget.Toast;

import org.calnolin.printlibrary.Credentials;

import timber.log.Timber;

final class CredentialsDialog {

    CredentialsCallback callback;
    PrinterInfo printerInfo;
    AlertDialog dialog;
    private Button okButton;
    private EditText usernameField;
    EditText passwordField;
    /**
     * Set only by the OK button, just before dismissing, so the dismiss listener can tell OK apart
     * from Cancel or the back key.
     */
    boolean accepted = false;

    protected CredentialsDialog(Context context, PrinterInfo printerInfo, Credentials initialCredentials,
                                CredentialsCallback credentialsCallback) {

        if (CalnolinApplication.shouldRequestOverlay(context)) {
            Toast.makeText(context, R.string.need_permission_toast, Toast.LENGTH_LONG).show();
            return;
        }

        this.printerInfo = printerInfo;
        this.callback = credentialsCallback;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.calnolin_auth_dialog, null);

        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.user_password);
        // Only the username is prefilled; the password field always starts empty.
        usernameField.setText(initialCredentials.getUserName());

        CheckBox showPassword = view.findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(printerInfo.getName())
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        accepted = true;
                        dismissDialog();
                    }
                });
        dialog = dialogBuilder.create();
        // The window type is applied to the created dialog before show(), while its window has not
        // yet been added to the screen.
        CalnolinApplication.setOverlayWindowType(context, dialog.getWindow());
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        // getButton returns null until the dialog has been shown, so the button is read only after
        // show(); updateOkButton depends on it, which is why the watchers and the first update
        // come below.
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (accepted) {
                    Timber.d("Accepting credentials");
                    // The remember-me box is read at dismiss time, so its final state is what gets
                    // passed along.
                    callback.onSubmit(getCredentials(),
                            ((CheckBox) view.findViewById(R.id.remember_me)).isChecked());
                } else {
                    Timber.d("Rejecting credentials");
                    callback.onCancel();
                }
            }
        });

        TextWatcher listener = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        usernameField.addTextChangedListener(listener);
        passwordField.addTextChangedListener(listener);
        // Runs once so OK starts in the right state for the prefilled username, before any typing.
        updateOkButton();
    }

    final Credentials getCredentials() {
        // Built fresh from the current field text on each call; both OK enabling and onSubmit use
        // it.
        return new Credentials(usernameField.getText().toString(), passwordField.getText().toString());
    }

    public final void dismissDialog() {
        // Guarded because dialog stays null when the constructor returned early, and a dialog
        // already closed is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    final void updateOkButton() {

        Credentials credentials = getCredentials();

        // OK is enabled only while Credentials.isEmpty() reports false for the current text.
        okButton.setEnabled(!credentials.isEmpty());
    }

    /**
     * One of these is called each time the dialog is dismissed, from the dismiss listener.
     */
    public interface CredentialsCallback {

        void onCancel();

        void onSubmit(Credentials credentials, boolean shouldRememberCredentials);
    }
}
