/*
 * Dialog button handler that records a declined choice by setting the PinOptionsDialog's
 * pinConfirmed flag to false, then dismisses that fragment's dialog.
 */
package app.ui2;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final PinOptionsDialog fragment;

    public CancelClickListener(PinOptionsDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dlgIf, int which) {
        PinOptionsDialog fragment = this.fragment;
        fragment.pinConfirmed = false;
        fragment.dialog.dismiss();
    }
}
