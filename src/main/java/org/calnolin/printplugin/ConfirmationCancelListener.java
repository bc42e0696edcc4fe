/*
 * Rejects the pending confirmation when the dialog is cancelled, for example by back or an outside
 * touch, by passing the wrapped listener to CalnolinPrintService.rejectConfirmation.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

import org.calnolin.printlibrary.ConfirmationListener;

final class ConfirmationCancelListener implements DialogInterface.OnCancelListener {
    private final ConfirmationListener listener;

    ConfirmationCancelListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        CalnolinPrintService.rejectConfirmation(listener);
    }
}
