/*
 * Shows an accounting dialog with an on/off radio group and two text fields, user id and account
 * id, and reports the result to an AccountingDialogListener when it is dismissed. Builder fills a
 * template instance with settings. show2 copies that template, inflates the layout and registers
 * the copy as listener for text changes, radio changes, the editor action and dismissal, then
 * shows it. Each of those events re-runs updateButtonState. While accounting is on, that keeps the
 * confirm button enabled only when every required field has non-blank text. The two buttons set
 * confirmed before dismissing, and onDismiss reads that flag to pick the listener call.
 */
package org.calnolin.printplugin;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public final class AccountingDialog
        implements DialogInterface.OnDismissListener,
                    TextWatcher,
                    RadioGroup.OnCheckedChangeListener,
                    TextView.OnEditorActionListener {
    /**
     * The dialog and the view fields are set only by show2. On the template, and on a copy that
     * show2 returns early, they stay null, so the methods that touch them must not run on those
     * instances.
     */
    AlertDialog dialog;
    InputMethodManager inputMethodManager;
    RadioGroup radioGroup;
    LinearLayout editLayout;
    EditText userIdField;
    EditText accountIdField;
    /**
     * Read only by updateButtonState, where it shows or hides the radio group.
     */
    boolean accountingEnabled = true;
    /**
     * Sets the radio button show2 checks at the start, then follows the radio group through
     * onCheckedChanged. When it is false, the required-field checks are skipped.
     */
    boolean accountingOn = true;
    boolean userIdRequired = true;
    boolean accountIdRequired = true;
    boolean restricted = false;
    /**
     * Only the two button listeners set this, just before they dismiss. Any other dismissal, such
     * as the back key, leaves it false, so onDismiss reports a cancel.
     */
    public boolean confirmed = false;

    Context context;
    private AccountingDialogListener listener;
    /**
     * userId and accountId only give the fields their starting text; later edits are read from the
     * fields, not stored here.
     */
    String userId;
    String accountId;
    /**
     * A null or empty title falls back to the calnolin_accounting string in show2.
     */
    String title;

    /**
     * The settings template, used by the Builder and the options screen.
     */
    public AccountingDialog(Context context, AccountingDialogListener accountingDialogListener) {
        this.context = context;
        this.listener = accountingDialogListener;
    }

    /**
     * Used by show2 and the options screen, so each shown dialog gets its own views and confirmed
     * flag. Only settings and the listener are copied.
     */
    public AccountingDialog(AccountingDialog accountingDialog) {
        this.context = accountingDialog.context;
        this.accountingEnabled = accountingDialog.accountingEnabled;
        this.accountingOn = accountingDialog.accountingOn;
        this.userId = accountingDialog.userId;
        this.accountId = accountingDialog.accountId;
        this.userIdRequired = accountingDialog.userIdRequired;
        this.accountIdRequired = accountingDialog.accountIdRequired;
        this.title = accountingDialog.title;
        this.restricted = accountingDialog.restricted;

        this.listener = accountingDialogListener(accountingDialog);
    }

    private static AccountingDialogListener accountingDialogListener(AccountingDialog accountingDialog) {
        return accountingDialog.listener;
    }

    /**
     * Optional fields get the optional hint and required ones get none. The button starts enabled
     * and each failing check turns it off. For example, with userIdRequired true, a user id of "
     * " trims to empty and disables the button even when the account id is filled. show2 calls
     * this only after dialog.show().
     */
    final void updateButtonState() {
        this.userIdField.setHint(userIdRequired ? null : this.context.getString(R.string.calnolin_hint_optional));
        this.accountIdField.setHint(this.accountIdRequired ? null : this.context.getString(R.string.calnolin_hint_optional));
        this.radioGroup.setVisibility(this.accountingEnabled ? View.VISIBLE : View.GONE);
        Button button = this.dialog.getButton(-1);
        button.setEnabled(true);
        // With accounting off, neither field is checked, so the button stays enabled even if both
        // fields are empty.
        if (this.accountingOn) {
            if (this.userIdRequired &&
                    TextUtils.isEmpty(this.userIdField.getText().toString().trim())) {
                button.setEnabled(false);
            }

            if (this.accountIdRequired &&
                    TextUtils.isEmpty(this.accountIdField.getText().toString().trim())) {
                button.setEnabled(false);
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        updateButtonState();
    }

    final void hideEditLayout() {
        this.editLayout.setVisibility(View.GONE);
        // The keyboard is hidden using the user id field's window token, which both fields share.
        this.inputMethodManager.hideSoftInputFromWindow(this.userIdField.getWindowToken(), 0);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    final void showEditLayout() {
        this.editLayout.setVisibility(View.VISIBLE);
        this.userIdField.requestFocus();
        this.inputMethodManager.showSoftInput(this.userIdField, 0);
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int n) {
        // Any checked id other than RadioButtonOff turns accounting on. The button is recomputed
        // after the layout changes because accountingOn changes which checks apply.
        if (n == R.id.RadioButtonOff) {
            this.accountingOn = false;
            hideEditLayout();
            updateButtonState();
        } else {
            this.accountingOn = true;
            showEditLayout();
            updateButtonState();
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.confirmed)
            this.listener.onAccountingConfirmed(this.accountingOn, this.accountIdField.getText().toString(), this.userIdField.getText().toString());
        else
            this.listener.onCancelled();
    }

    /**
     * Editor action on the account field. If both fields are blank, the user id gets focus and an
     * error. Otherwise, if the positive button is enabled, it acts like pressing it. Returning true consumes the
     * action.
     */
    @Override
    public final boolean onEditorAction(TextView textView, int n, KeyEvent keyEvent) {
        if (this.userIdField.getText().toString().trim().isEmpty() && this.accountIdField.getText().toString().trim().isEmpty()) {
            this.userIdField.requestFocus();
            this.userIdField.setError(this.context.getResources().getString(R.string.calnolin_accounting_mandatory_message));
        } else if (this.dialog.getButton(-1).isEnabled()) {
            this.dialog.getButton(-1).callOnClick();
        }
        // Returns true in every branch, so the editor's default action never runs for this field.
        return true;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    public interface AccountingDialogListener {
        void onCancelled();
        /**
         * The first String is the account id text and the second the user id text. Both are sent
         * even when accounting is off.
         */
        void onAccountingConfirmed(boolean bl, String string, String string2);
    }

    /**
     * Holds one template instance. Each show2 call shows a separate copy, so one Builder can show
     * several dialogs with independent state that all share the listener.
     */
    public static final class Builder {
        AccountingDialog dialog;

        public Builder(Context context, AccountingDialogListener accountingDialogListener) {
            this.dialog = new AccountingDialog(context, accountingDialogListener);
        }

        /**
         * The Boolean is unboxed on assignment, so passing null throws a NullPointerException; the
         * same holds for setUserIdRequired.
         */
        public final Builder setAccountIdRequired(Boolean bl) {
            this.dialog.accountIdRequired = bl;
            return  this;
        }

        public final Builder setUserIdRequired(Boolean bl) {
            this.dialog.userIdRequired = bl;
            return this;
        }

        /**
         * Shows a fresh copy of the template. When CalnolinApplication.shouldRequestOverlay is true,
         * it only toasts and returns a copy with no dialog or views.
         */
        public final AccountingDialog show2() {
            final AccountingDialog accountingDialog = new AccountingDialog(this.dialog);
            if (CalnolinApplication.shouldRequestOverlay(accountingDialog.context)) {
                Toast.makeText(accountingDialog.context, R.string.need_permission_toast, Toast.LENGTH_LONG).show();
                return accountingDialog;
            }
            accountingDialog.inputMethodManager = (InputMethodManager) accountingDialog.context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = LayoutInflater.from(accountingDialog.context).inflate(R.layout.calnolin_accounting_list_preference, null);
            accountingDialog.editLayout = (LinearLayout) view.findViewById(R.id.accounting_edit_layout);
            accountingDialog.radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
            accountingDialog.userIdField = (EditText) view.findViewById(R.id.accountuserid);
            accountingDialog.accountIdField = (EditText) view.findViewById(R.id.accountid);
            String string2 = TextUtils.isEmpty(accountingDialog.title) ? accountingDialog.context.getString(R.string.calnolin_accounting) : accountingDialog.title;



            // Each button listener sets confirmed before calling dismiss, because dismiss triggers
            // onDismiss, which reads the flag.
            accountingDialog.dialog = new AlertDialog.Builder(accountingDialog.context)
                    .setView(view)
                    .setTitle(string2)
                    .setPositiveButton(17039370, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int n) {
                            accountingDialog.confirmed = true;
                            accountingDialog.dialog.dismiss();
                        }
                    })
                    .setNegativeButton(17039360, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int n) {
                            accountingDialog.confirmed = false;
                            accountingDialog.dialog.dismiss();
                        }
                    })
                    .create();

            // The window type is applied before show(), while the window has not yet been added.
            CalnolinApplication.setOverlayWindowType(accountingDialog.context, accountingDialog.dialog.getWindow());
            // Touching outside does nothing, so the dialog closes only through its buttons, the
            // back key or the editor action.
            accountingDialog.dialog.setCanceledOnTouchOutside(false);
            // The listeners are attached before setText below, so setting the starting text
            // already runs afterTextChanged and updateButtonState.
            accountingDialog.dialog.setOnDismissListener(accountingDialog);
            accountingDialog.radioGroup.setOnCheckedChangeListener(accountingDialog);
            accountingDialog.userIdField.addTextChangedListener(accountingDialog);
            accountingDialog.accountIdField.addTextChangedListener(accountingDialog);
            accountingDialog.accountIdField.setOnEditorActionListener(accountingDialog);
            accountingDialog.dialog.show();
            // A null userId or accountId leaves the field empty.
            accountingDialog.accountIdField.setText(accountingDialog.accountId);
            accountingDialog.userIdField.setText(accountingDialog.userId);
            // check() fires onCheckedChanged because the listener is already attached. The direct
            // showEditLayout or hideEditLayout call and the final updateButtonState cover the case
            // where the id was already checked, in which case check() fires no callback.
            if (accountingDialog.accountingOn) {
                accountingDialog.radioGroup.check(R.id.RadioButtonOn);
                accountingDialog.showEditLayout();
            } else {
                accountingDialog.radioGroup.check(R.id.RadioButtonOff);
                accountingDialog.hideEditLayout();
            }
            accountingDialog.updateButtonState();
            // The caller gets the shown copy, not the template, so later reads of confirmed must
            // use this instance.
            return accountingDialog;
        }
    }
}
