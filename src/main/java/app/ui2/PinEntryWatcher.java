/*
 * Base for PIN input fields. It blocks the IME done action while the trimmed entry is shorter than
 * 4 characters, and it forwards every finished edit to the subclass's onTextUpdated.
 * onEditorAction reads context, editText and pinLength, so a subclass must set them before the
 * watcher is attached.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.calnolin.printplugin.R;

public abstract class PinEntryWatcher implements TextView.OnEditorActionListener, TextWatcher {
    public Context context;
    public EditText editText;
    public Button button;
    public int pinLength;
    public InputMethodManager inputMethodManager;

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 6 is the "done" IME action
        if (i == 6 && this.editText.getText().toString().trim().length() < 4) {
            Resources resources = this.context.getResources();
            // The error text is formatted with 4 and pinLength as its two arguments.
            this.editText.setError(resources.getString(R.string.calnolin_error_pin_length, 4, pinLength));
            // Returning true consumes the done action. Other actions, and entries of 4 or more
            // characters, return false so the default handling runs.
            return true;
        }
        return false;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        onTextUpdated();
    }

    public abstract void onTextUpdated();
}
