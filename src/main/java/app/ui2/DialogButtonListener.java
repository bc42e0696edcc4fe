package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.ShareToPrintActivity;

import app.printui.AccountingDialogFragment;

/**
 * code 0 exits the app, 1 starts the on-demand install, and any other code saves accounting
 * settings with true.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int code;
    public final Object target;

    public DialogButtonListener(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 0:
                ((ActivityAndroidPrintSettings.SettingsChangeHandler) target).activity.finishAffinity();
                System.exit(0);
                break;
            case 1: {
                ShareToPrintActivity activity = (ShareToPrintActivity) target;
                activity.mCrashlytics.log("installDirectOfficeOnDemand()");
                // The dialog is dismissed before the install starts.
                dialog.dismiss();
                activity.installDirectOfficeOnDemand();
                break;
            }
            default: ((AccountingDialogFragment) target).saveSettings(true); break;
        }
    }
}
