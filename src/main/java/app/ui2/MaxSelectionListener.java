/*
 * Caps a multi-choice dialog at three checked items, keeping the running count and the per-item
 * checked flags in arrays shared with the code that builds the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class MaxSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean selected[];
    public final int[] selectionCount;

    public MaxSelectionListener(int[] selectionCount, boolean[] selected) {
        this.selectionCount = selectionCount;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        int total = selectionCount[0];

        total = isChecked ? total + 1 : total - 1;
        selectionCount[0] = total;
        selected[which] = isChecked;

        // Do not allow more than three selections.
        if (total > 3) {
            // Example: with three items checked, checking a fourth raises total to 4, so that item
            // is unchecked in the array and in the list view and the count drops back to 3.
            selected[which] = false;
            total--;
            selectionCount[0] = total;

            ((AlertDialog) dialogInterface)
                    .getListView()
                    .setItemChecked(which, false);
        }
    }
}
