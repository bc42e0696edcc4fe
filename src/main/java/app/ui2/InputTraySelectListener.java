/*
 * Single-choice click handler for the input-tray dialog: it stores the tapped row as selectedTray
 * and sets trayChanged before dismissing, so that the fragment's onDismiss applies the choice.
 */
package app.ui2;

import android.content.DialogInterface;

public final class InputTraySelectListener implements DialogInterface.OnClickListener {
    public final InputTrayDialogFragment fragment;

    public InputTraySelectListener(InputTrayDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputTrayDialogFragment fragment = this.fragment;
        fragment.selectedTray= which;
        fragment.trayChanged = true;
        dialog.dismiss();
    }
}
