/*
 * Keeps an alert dialog's positive button enabled only while the attached text field holds at
 * least one character, re-checking after each edit.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

final class ServiceNameWatcher implements TextWatcher {

    final ManagePrivateServicesActivity.ServicesAdapter adapter;
    final EditText input;
    final AlertDialog dialog;

    ServiceNameWatcher(ManagePrivateServicesActivity.ServicesAdapter adapter, AlertDialog dialog,
                       EditText input) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The check is skipped while the dialog is hidden, since getButton can return null before
        // the dialog is shown.
        if (dialog.isShowing()) {
            // Any non-empty text enables the button, even a single space; clearing the field
            // disables it again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(!TextUtils.isEmpty(input.getText().toString()));
        }
    }
}
