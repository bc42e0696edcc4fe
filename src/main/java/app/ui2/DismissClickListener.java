/*
 * Dialog button listener for a DialogController: it clears dialogVisible before dismissing the
 * dialog, so the controller's flag matches what is on screen.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.DialogController;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final DialogController owner;

    public DismissClickListener(DialogController dialogController) {
        owner = dialogController;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogController dialogController = owner;
        dialogController.dialogVisible = false;
        dialogController.dialog.dismiss();
    }
}
