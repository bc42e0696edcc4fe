/*
 * Dialog button handler that records an accepted choice by setting the PinOptionsDialog's
 * pinConfirmed flag to true, then dismisses that fragment's dialog.
 */
package app.ui2;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final PinOptionsDialog fragment;

    public ConfirmClickListener(PinOptionsDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dlgIf, int which) {
        PinOptionsDialog fragment = this.fragment;
        fragment.pinConfirmed = true;
        fragment.dialog.dismiss();
    }
}
