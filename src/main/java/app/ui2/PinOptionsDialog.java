/*
 * Hosts the PIN-printing choice. The radio group switches PIN entry on or off, onTextUpdated shows
 * or hides the PIN field and enables the confirm button only for acceptable input, and onDismiss
 * writes the choice and PIN back to the host activity once pinConfirmed is set. editText, button,
 * context and inputMethodManager come from PinEntryWatcher and must be non-null before
 * onTextUpdated runs.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.calnolin.printplugin.AdvancedPrintOptionsActivity;
import org.calnolin.printplugin.R;

public final class PinOptionsDialog extends PinEntryWatcher implements RadioGroup.OnCheckedChangeListener, DialogInterface.OnDismissListener {
    public AlertDialog dialog;
    public RadioGroup radioGroup;
    public TextInputLayout inputLayout;

    public final PinOptionsHost host;

    public boolean pinEnabled = false;
    public boolean pinConfirmed = false;
    public String savedPin;
    public boolean hintOptional = true;

    public PinOptionsDialog(final PinOptionsHost host) {
        this.host = host;
    }

    /**
     * Copies only the option state and the host; the dialog, the view fields and pinConfirmed
     * start as null or false in the copy.
     */
    public PinOptionsDialog(PinOptionsDialog src) {
        pinEnabled = src.pinEnabled;
        pinLength = src.pinLength;
        savedPin = src.savedPin;
        hintOptional = src.hintOptional;
        host = src.host;
    }

    @Override
    public final void onTextUpdated() {
        // The optional hint appears only when hintOptional is false; when it is true the hint is
        // cleared.
        editText.setHint(hintOptional ? null : context.getString(R.string.calnolin_hint_optional));
        button.setEnabled(true);

        if (pinEnabled) {
            inputLayout.setVisibility(View.VISIBLE);

            editText.setSelection(editText.getText().length());
            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            // Fewer than four characters keeps confirm disabled: "123" disables it, while "1234"
            // leaves it enabled and clears any error.
            if (editText.getText().length() < 4) {
                button.setEnabled(false);
            } else {
                editText.setError(null);
            }
            // With hintOptional true, blank or whitespace-only text also keeps the button
            // disabled.
            if (hintOptional && TextUtils.isEmpty(editText.getText().toString().trim())) {
                button.setEnabled(false);
            }
        } else {
            inputLayout.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked button other than RadioButtonOff turns PIN printing on.
        pinEnabled = checkedId != R.id.RadioButtonOff;
        onTextUpdated();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (pinConfirmed) {
            boolean enabled = pinEnabled;
            String pin = editText.getText().toString();
            // host must be an AdvancedPrintOptionsActivity here; any other PinOptionsHost makes
            // this cast throw ClassCastException.
            AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) host;
            activity.currentOptions.getPinPrinting().setSelection(enabled);
            activity.currentOptions.setPin(pin);
            activity.refreshOptionViews();
            activity.analytics.logEventWithParam("option_selection", "action", "optionsPinPrinting");

        }
    }
}
