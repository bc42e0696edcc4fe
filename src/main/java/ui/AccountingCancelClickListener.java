package ui;

import android.content.DialogInterface;

import org.calnolin.printplugin.AccountingDialog;

/**
 * Cancel of the options screen's accounting dialog: clears confirmed, then dismisses it, so
 * onDismiss reports a cancel.
 */
public final class AccountingCancelClickListener implements DialogInterface.OnClickListener {
    public final AccountingDialog dialog;

    public AccountingCancelClickListener(AccountingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlgIf, int which) {
        dialog.confirmed = false;
        dlgIf.dismiss();
    }
}
