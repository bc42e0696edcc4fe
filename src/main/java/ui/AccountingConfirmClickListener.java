package ui;

import android.content.DialogInterface;

import org.calnolin.printplugin.AccountingDialog;

/**
 * OK of the options screen's accounting dialog: marks it confirmed, then dismisses it, so
 * onDismiss reports the entered values.
 */
public final class AccountingConfirmClickListener implements DialogInterface.OnClickListener {
    public final AccountingDialog dialog;

    public AccountingConfirmClickListener(AccountingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlgIf, int which) {
        dialog.confirmed = true;
        dlgIf.dismiss();
    }
}
