/*
 * Builds a dialog where accounting is switched on or off and, when on, a user ID and an account ID
 * are entered. f0 inflates the layout, checks the On or Off radio button from the boolean read
 * under the accounting-enabled key, and registers this object as radio, text and editor listener.
 * Those callbacks show or hide the fields and enable the BUTTON_POSITIVE control only while
 * accounting is off or one ID has text. saveSettings writes the choice and both IDs and, from the
 * print flow with a bound service, hands the IDs to the service's accounting listener.
 */
package app.printui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.calnolin.printlibrary.PrinterAccountingListener;
import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.CalnolinPrintService;

import timber.log.Timber;

import app.ui2.DialogButtonListener;
import app.ui2.DialogClickHandler2;
import app.ui2.NotificationHelper;

public class AccountingDialogFragment extends DialogFragment
    implements RadioGroup.OnCheckedChangeListener, DialogInterface.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
  public static final int DEFAULT_VALUE = 0;

  public LinearLayout editLayout;
  public RadioGroup accountingGroup;
  public EditText userIdEdit;
  public EditText accountIdEdit;
  public InputMethodManager inputMethodManager;
  /**
   * Must be an ActivityAndroidPrintSettings.AccountingSettingsCallback whenever saveSettings runs
   * with true, since it is cast to that type there.
   */
  public AccountingCallback settingsCallback;
  public CalnolinPrintService.PrintServiceBinding printServiceBinding;

  /**
   * With saveChanges false nothing is read or written.
   */
  public final void saveSettings(boolean saveChanges) {
    final boolean fromPrintFlow = u.getBoolean("fromPrintFlow");
    if (saveChanges) {
      // Accounting counts as enabled only when the On button is checked, so no selection at all
      // reads as off.
      boolean enableAccounting =
          (accountingGroup.getCheckedRadioButtonId() == org.calnolin.printplugin.R.id.RadioButtonOn);
      if (enableAccounting) {
        ((ActivityAndroidPrintSettings.AccountingSettingsCallback) settingsCallback).onAccountingChanged(true);
      } else {
        ((ActivityAndroidPrintSettings.AccountingSettingsCallback) settingsCallback).onAccountingChanged(false);
      }
      final String accountId = accountIdEdit.getText().toString();
      final String accountUserId = userIdEdit.getText().toString();

      // The IDs are written even when accounting is off, so switching it back on later refills the
      // last saved values.
      h1.a.a(l())
          .edit()
          .putString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_user), accountUserId)
          .putString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_id), accountId)
          .apply();

      // f0 reads this flag under the same key to pick the starting radio button.
      h1.a.a(l())
          .edit()
          .putBoolean(
              getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_enabled), enableAccounting)
          .apply();

      // The service is contacted only when the fromPrintFlow boolean in u is true and a binding
      // exists; otherwise saving ends here.
      if (fromPrintFlow &&
          printServiceBinding != null) {
        final CalnolinPrintService service = (CalnolinPrintService) printServiceBinding.getService();
        // A null service or accounting off skips both the cancel of notification 1003 and the
        // listener call; a null accounting listener skips only the call.
        if (enableAccounting && service != null) {
          NotificationHelper.cancelNotification(o(), 1003);
          final String accountNotId = accountIdEdit.getText().toString();
          final String accountUserNotId = userIdEdit.getText().toString();
          final PrinterAccountingListener accountingListener = service.accountingListener;
          if (accountingListener != null) {
            accountingListener.onAccountInfo(accountNotId, accountUserNotId);
          }
        }
      }
    }
  }

  /**
   * Reads both IDs, defaulting to empty strings, shows the edit layout, puts each cursor after its
   * text and focuses the user field with the soft keyboard. Because it runs each time On is
   * checked, text typed but not saved is replaced by the stored values.
   */
  public final void restoreFields() {
    final String accountUserId = h1.a.a(l()).getString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_user), "");
    final String accountId = h1.a.a(l()).getString(o().getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_id), "");
    Timber.d("Accounting user=%s id=%s", accountUserId, accountId);
    editLayout.setVisibility(View.VISIBLE);
    accountIdEdit.setText(accountId);
    accountIdEdit.setSelection(accountIdEdit.getText().toString().length());
    userIdEdit.setText(accountUserId);
    userIdEdit.setSelection(userIdEdit.getText().toString().length());
    userIdEdit.requestFocus();
    inputMethodManager.showSoftInput(userIdEdit, 0);
  }

  @Override
  public Dialog f0() {
    Dialog result;
    LayoutInflater inflater = Y;
    final View contentView = (inflater == null ? R(null) : inflater)
        .inflate(org.calnolin.printplugin.R.layout.calnolin_accounting_list_preference, null);

    AlertDialog.Builder b = new AlertDialog.Builder(l());
    // Must be set before the branch below, since both restoreFields and the Off path use it.
    inputMethodManager = (InputMethodManager) o().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    String title = getString(org.calnolin.printplugin.R.string.calnolin_accounting);

    b.f(contentView);
    b.a.d = title;

    editLayout = (LinearLayout) contentView.findViewById(org.calnolin.printplugin.R.id.accounting_edit_layout);
    accountingGroup = (RadioGroup) contentView.findViewById(org.calnolin.printplugin.R.id.radiogroup);
    userIdEdit = (EditText) contentView.findViewById(org.calnolin.printplugin.R.id.accountuserid);
    accountIdEdit = (EditText) contentView.findViewById(org.calnolin.printplugin.R.id.accountid);

    // A missing key reads as false, so the first opening shows Off with the fields hidden.
    if (!h1.a.a(l()).getBoolean(getString(org.calnolin.printplugin.R.string.calnolin_preference_key__accounting_enabled), false)) {
      accountingGroup.check(org.calnolin.printplugin.R.id.RadioButtonOff);
      editLayout.setVisibility(View.GONE);
      inputMethodManager.hideSoftInputFromWindow(userIdEdit.getWindowToken(), 0);
    } else {
      accountingGroup.check(org.calnolin.printplugin.R.id.RadioButtonOn);
      restoreFields();
    }

    // Listeners are attached after the starting check and setText calls, so setting up the dialog
    // fires neither onCheckedChanged nor afterTextChanged.
    accountingGroup.setOnCheckedChangeListener(this);
    userIdEdit.addTextChangedListener(this);
    accountIdEdit.addTextChangedListener(this);
    accountIdEdit.setOnEditorActionListener(this);

    b.d(android.R.string.ok, new DialogButtonListener(2, this));
    b.c(android.R.string.cancel, new DialogClickHandler2(1, this));

    result = b.a();
    return result;
  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int button) {
  }

  /**
   * Disables the control only when accounting is on and both IDs are blank after trimming.
   * Example: On with user "  " and account "" disables it; On with user "a" enables it.
   */
  public final void updateOkButton(AlertDialog alertDialog) {
    final boolean accountingEnabled = (accountingGroup.getCheckedRadioButtonId() == org.calnolin.printplugin.R.id.RadioButtonOn);
    if (!accountingEnabled) {
      alertDialog.g(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    } else if (userIdEdit.getText().toString().trim().isEmpty() && accountIdEdit.getText().toString().trim().isEmpty()) {
      alertDialog.g(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    } else {
      alertDialog.g(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }
  }

  @Override
  public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
    final AlertDialog alertDialog = (AlertDialog) s0;

    // Off always allows confirming. For On, updateOkButton first sees the old text, but the
    // setText calls in restoreFields then fire afterTextChanged, which re-runs it on the restored
    // values.
    if (checkedId == org.calnolin.printplugin.R.id.RadioButtonOff) {
      editLayout.setVisibility(View.GONE);
      inputMethodManager.hideSoftInputFromWindow(userIdEdit.getWindowToken(), 0);
      alertDialog.g(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    } else {
      updateOkButton(alertDialog);
      restoreFields();
    }
  }

  /**
   * With both IDs blank after trimming, focus returns to the user field with the mandatory message
   * as its error; otherwise the settings are saved and s0 is dismissed. Returning true consumes
   * the action in both cases.
   */
  @Override
  public boolean onEditorAction(final TextView textView, final int i, final KeyEvent keyEvent) {
    if (userIdEdit.getText().toString().trim().isEmpty() && accountIdEdit.getText().toString().trim().isEmpty()) {
      userIdEdit.requestFocus();
      userIdEdit.setError(o().getString(org.calnolin.printplugin.R.string.calnolin_accounting_mandatory_message));
    } else {
      saveSettings(true);
      s0.dismiss();
    }
    return true;
  }

  @Override
  public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

  }

  @Override
  public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

  }

  @Override
  public void afterTextChanged(final Editable editable) {
    final AlertDialog alertDialog = (AlertDialog) s0;
    updateOkButton(alertDialog);
  }

  public interface AccountingCallback {
  }
}
