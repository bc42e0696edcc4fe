/*
 * Passes its stored ConfirmationListener to CalnolinPrintService.rejectConfirmation.
 * ConfirmationCancelListener makes the same call, so pressing this button and cancelling the
 * dialog end the confirmation the same way.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

import org.calnolin.printlibrary.ConfirmationListener;

final class ConfirmationNegativeClickListener implements DialogInterface.OnClickListener {
    private final ConfirmationListener listener;

    ConfirmationNegativeClickListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Refuses the pending confirmation, whichever button this listener is attached to.
        CalnolinPrintService.rejectConfirmation(listener);
    }
}
