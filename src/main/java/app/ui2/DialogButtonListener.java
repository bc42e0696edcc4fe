package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.ShareToPrintActivity;

/**
 * code 1 starts the on-demand install.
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
            case 1: {
                ShareToPrintActivity activity = (ShareToPrintActivity) target;
                activity.mCrashlytics.log("installDirectOfficeOnDemand()");
                // The dialog is dismissed before the install starts.
                dialog.dismiss();
                activity.installDirectOfficeOnDemand();
                break;
            }
            // Code 0 (exit from the newer settings screen) and the others (its accounting
            // dialog's OK) belong to that screen, which stays out of the build.
        }
    }
}
