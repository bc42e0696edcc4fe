/*
 * Toggles the printers screen's bottom sheet between two states on click, swapping the arrow icon
 * and setting the peek height to match what should stay visible.
 */
package org.calnolin.printplugin;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;


final class BottomSheetToggleListener
        implements View.OnClickListener {
    private final PrivateCloudPrintersActivity activity;

    BottomSheetToggleListener(PrivateCloudPrintersActivity privateCloudPrintersActivity) {
        this.activity = privateCloudPrintersActivity;
    }

    @Override
    public final void onClick(View view) {
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.activity;
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(privateCloudPrintersActivity.bottomSheet);
        int bottomSheetState = bottomSheetBehavior.getState();
        // State 4 switches to 3 with a down arrow and a peek height equal to the full sheet
        // height. State 3 switches back to 4 with an up arrow and the header's height. Any other
        // state value is ignored.
        if (bottomSheetState == 4) {
            bottomSheetBehavior.setState(3);
            privateCloudPrintersActivity.arrowIcon.setImageResource(R.drawable.arrow_down);
            privateCloudPrintersActivity.setBottomSheetPeekHeight(privateCloudPrintersActivity.bottomSheet.getHeight());
        } else if (bottomSheetState == 3) {
            bottomSheetBehavior.setState(4);
            privateCloudPrintersActivity.arrowIcon.setImageResource(R.drawable.arrow_up);
            privateCloudPrintersActivity.setBottomSheetPeekHeight(privateCloudPrintersActivity.bottomSheetHeader.getHeight());
        }
    }
}
