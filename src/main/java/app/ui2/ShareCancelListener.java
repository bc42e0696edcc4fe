/*
 * Cancel listener for a ShareToPrintActivity dialog: when the dialog is cancelled rather than
 * closed by a button, it logs the event to mCrashlytics and then calls cancelInstallation.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.ShareToPrintActivity;

public final class ShareCancelListener implements DialogInterface.OnCancelListener {
    public final ShareToPrintActivity activity;

    public ShareCancelListener(ShareToPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ShareToPrintActivity activity = this.activity;
        activity.mCrashlytics.log("OnCancelListener cancelInstallation()");
        activity.cancelInstallation();
    }
}
