/*
 * Sends a dialog button press to CalnolinPrintService.cancelConfirmation with the wrapped
 * listener. Unlike the negative and cancel listeners, it does not call rejectConfirmation.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

import org.calnolin.printlibrary.ConfirmationListener;

final class ConfirmationClickListener implements DialogInterface.OnClickListener {
    private final ConfirmationListener listener;

    ConfirmationClickListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CalnolinPrintService.cancelConfirmation(listener);
    }
}
