/*
 * Keeps the dialog's positive button enabled only while the watched text field is non-empty,
 * re-checking after every edit; the other two text callbacks do nothing.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class ConfirmButtonWatcher implements TextWatcher {
    public final androidx.appcompat.app.AlertDialog dialog;

    public final EditText editText;

    public ConfirmButtonWatcher(AlertDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the dialog is hidden the check is skipped, so the button state is only touched
        // once the dialog's buttons exist on screen.
        if (!dialog.isShowing()) {
            return;
        }

        Button b =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Reads the field itself rather than the passed Editable; "" disables the button, while
        // "a" or even " " enables it, since whitespace is not trimmed.
        boolean enabled = !TextUtils.isEmpty(editText.getText().toString());
        b.setEnabled(enabled);
    }
}
