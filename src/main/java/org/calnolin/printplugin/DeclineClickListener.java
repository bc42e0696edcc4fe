/*
 * Sets the fragment's accepted flag to false before dismissing it, so the fragment's onDismiss
 * writes nothing back.
 */
package org.calnolin.printplugin;

import android.view.View;

final class DeclineClickListener implements View.OnClickListener {

    private final FinishingDialogFragment dialog;

    DeclineClickListener(FinishingDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.accepted = false;
        dialog.dismiss();
    }
}
