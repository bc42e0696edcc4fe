/*
 * Click handler that sets the fragment's accepted flag before dismissing it, so the fragment's
 * onDismiss writes the finishing choices back.
 */
package org.calnolin.printplugin;

import android.view.View;

final class AcceptClickListener implements View.OnClickListener {

    private final FinishingDialogFragment dialog;

    AcceptClickListener(FinishingDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.accepted = true;
        dialog.dismiss();
    }
}
