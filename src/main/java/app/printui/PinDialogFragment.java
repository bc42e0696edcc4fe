/*
 * Lets the user turn PIN printing on or off and enter a PIN of at least four characters. f0 builds
 * the dialog from a layout containing an On/Off radio group and a PIN field, and registers this
 * object as radio, editor and text listener. K reloads the stored enabled flag and PIN into
 * pinEnabled and savedPin and then refreshes the OK button, which compares the live input against
 * those stored values. onPinDialogResult writes the choice to preferences. When the fromPrintFlow
 * argument is set, it also passes the PIN or a cancellation to the print service's
 * pinPrintingListener through serviceBinding.
 */
package app.printui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.fragment.app.m_2;

import com.google.android.material.textfield.TextInputLayout;

import app.preferences.PreferencesHelper;
import app.ui2.ButtonClickListener;
import app.ui2.DialogClickDispatcher;
import app.ui2.NotificationHelper;
import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.CalnolinPrintService;

public class PinDialogFragment extends m_2
    implements RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener,
        CompoundButton.OnCheckedChangeListener, TextWatcher {

    public static final int INITIAL_VALUE = 0;

    /**
     * The lower bound used both for enabling OK and for the Done-key error.
     */
    public final int minPinLength = 4;

    public CalnolinPrintService.PrintServiceBinding serviceBinding;

    public EditText pinInput;
    public RadioGroup modeGroup;
    public InputMethodManager inputMethodManager;
    /**
     * Holds the stored enabled state, not the current radio selection; updateOkButton decides by
     * comparing the two.
     */
    public boolean pinEnabled = false;
    public PinDialogCallback callback;

    /**
     * The PIN loaded from preferences, or "" if none is stored. updateOkButton calls equals on it,
     * so it must be loaded before that runs.
     */
    public String savedPin;
    public TextInputLayout pinInputLayout;

    @Override
    public void K() {
        R = true;
        pinEnabled = PreferencesHelper.get(l()).getBoolean(w(org.calnolin.printplugin.R.string.calnolin_preference_key__pinprint_enabled), false);
        savedPin = PreferencesHelper.get(l()).getString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__pin), "");
        // Runs after both stored values are loaded, because the button rule depends on them.
        updateOkButton();
    }


    @Override
    public Dialog f0() {
        d_2.a builder =
                new d_2.a(l());

        LayoutInflater inflater = Y;
        if (inflater == null) {
            inflater = R(null);
        }

        View layout = inflater.inflate(org.calnolin.printplugin.R.layout.calnolin_secureprint_list_preference, null);
        inputMethodManager = (InputMethodManager) o().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.f(layout);

        builder.a.d = w(org.calnolin.printplugin.R.string.calnolin_pinprinting);

        modeGroup = layout.findViewById(org.calnolin.printplugin.R.id.radiogroup);
        pinInput = layout.findViewById(org.calnolin.printplugin.R.id.dialog_pwd);
        pinInputLayout = layout.findViewById(org.calnolin.printplugin.R.id.pin_dialog_text_input_layout);

        // Sets the initial state from the stored flag. Off hides and clears the PIN field; On
        // shows it filled with the stored PIN.
        if (!PreferencesHelper.get(l()).getBoolean(w(org.calnolin.printplugin.R.string.calnolin_preference_key__pinprint_enabled), false)) {
            modeGroup.check(org.calnolin.printplugin.R.id.RadioButtonOff);
            pinInputLayout.setVisibility(View.GONE);
            pinInput.setText("");
            inputMethodManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        } else {
            modeGroup.check(org.calnolin.printplugin.R.id.RadioButtonOn);
            showPinInput();
        }
        // Listeners are attached after the initial check, so that check neither triggers
        // onCheckedChanged nor its updateOkButton call.
        modeGroup.setOnCheckedChangeListener(this);
        pinInput.setOnEditorActionListener(this);
        pinInput.addTextChangedListener(this);

        builder.d(android.R.string.ok, new DialogClickDispatcher(2, this));

        builder.c(android.R.string.cancel, new ButtonClickListener(1, this));

        return builder.a();

    }

    public interface PinDialogCallback {

    }

    public void onPinDialogResult(boolean okButton) {
        boolean pinDialogAvailable = u.getBoolean("fromPrintFlow");
        if (okButton) {
            // Reads the current radio selection, which may differ from the stored pinEnabled
            // field.
            boolean pinEnabled = modeGroup.getCheckedRadioButtonId() == org.calnolin.printplugin.R.id.RadioButtonOn;

            if (!pinEnabled) {
                ((ActivityAndroidPrintSettings.PinDialogHandler) callback).onPinPrintingChanged(false);
            } else {
                ((ActivityAndroidPrintSettings.PinDialogHandler) callback).onPinPrintingChanged(true);
            }

            // Turning PIN printing off keeps the previously stored PIN instead of saving the
            // cleared field.
            String pin = pinEnabled ? pinInput.getText().toString() : savedPin;
            // The enabled flag is stored under whatever preference key the "key" argument names.
            PreferencesHelper.get(l()).edit().putBoolean(u.getString("key"), pinEnabled).apply();
            PreferencesHelper.get(l()).edit().putString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__pin), pin).apply();
            if (pinDialogAvailable) {
                if (null != serviceBinding) {
                    CalnolinPrintService printService = (CalnolinPrintService) serviceBinding.getService();

                    // In the print flow, OK passes the PIN to the service only when On is
                    // selected. Choosing Off from the print flow sends the service nothing.
                    if (pinEnabled && printService != null) {
                        String pinValue = pinInput.getText().toString();
                        if (printService.pinPrintingListener != null) {
                            printService.pinPrintingListener.onPinInfo(pinValue);
                        }
                        NotificationHelper.cancelNotification(o(), 1003);
                    }
                }
            }
        }
        else {
            // Cancel reaches the service only from the print flow, and only when a bound service
            // with a listener exists.
            if (pinDialogAvailable) {
                if (null != serviceBinding) {
                    CalnolinPrintService printService = (CalnolinPrintService) serviceBinding.getService();
                    if (printService != null) {
                        if (printService.pinPrintingListener != null) {
                            printService.pinPrintingListener.onCancelled();
                        }
                    }
                }
            }
        }
    }

    public void showPinInput() {
        pinInputLayout.setVisibility(View.VISIBLE);
        String pin = PreferencesHelper.get(l()).getString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__pin), "");
        pinInput.setText(pin);
        // Places the caret after the prefilled PIN so typing continues at its end.
        pinInput.setSelection(pinInput.getText().toString().length());
        pinInput.requestFocus();
        inputMethodManager.showSoftInput(pinInput, 0);
    }

    public void updateOkButton() {
        View okButton = ((d_2) s0).g(DialogInterface.BUTTON_POSITIVE);
        boolean modified;
        // Marks the input as a usable new PIN: at least four characters and different from the
        // stored one. For example, stored "1234" and typed "12345" gives true; typed "1234" gives
        // false.
        if (pinInput.getText().toString().length() >= minPinLength && !savedPin.equals(pinInput.getText().toString())) {

            modified = true;
        } else {
            modified = false;
        }

        // If PIN printing is stored as on, OK is allowed when Off is selected. If it is stored as
        // off, OK needs On selected and at least four characters. For example, stored off, On
        // selected and "123" typed: both this and modified are false, so OK is disabled.
        boolean buttonEnable = pinEnabled ? modeGroup.getCheckedRadioButtonId() == org.calnolin.printplugin.R.id.RadioButtonOff :
                modeGroup.getCheckedRadioButtonId() == org.calnolin.printplugin.R.id.RadioButtonOn && pinInput.getText().toString().length() >= minPinLength;

        if (buttonEnable || modified) {
            okButton.setEnabled(true);
            pinInput.setError(null);
        } else {
            okButton.setEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This runs on the old text, but the setText calls below reach afterTextChanged, which
        // recomputes the button state with the new text.
        updateOkButton();

        if (checkedId == org.calnolin.printplugin.R.id.RadioButtonOff) {
            pinInputLayout.setVisibility(View.GONE);
            pinInput.setText("");
            inputMethodManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        } else {
            showPinInput();
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            // Pressing Done with fewer than four non-blank characters shows the error and returns
            // true to consume the action. Otherwise false lets the default Done handling run.
            if(pinInput.getText().toString().trim().length() < minPinLength) {
                pinInput.setError(o().getString(org.calnolin.printplugin.R.string.calnolin_error_pin_length, minPinLength, 255));
                return true;
            }
        }

        return false;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The length is captured before the transformation changes, so the caret can be put back
        // at the end afterwards.
        int endIndex = pinInput.getText().toString().length();

        if(!isChecked) {
            pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        pinInput.setSelection(endIndex);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit re-runs the OK-button rule.
        updateOkButton();
    }

}
