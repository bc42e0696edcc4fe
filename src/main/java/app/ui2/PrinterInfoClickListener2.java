/*
 * Click handler for two buttons on the printer info screen, picked by the mode given at
 * construction. Mode 0 opens an AdditionalMediaDialog built from the bound print service's core,
 * the printer's local id and the activity's discovery callback. Any other mode flips
 * isMediaExpanded2 and labels the button "hide" when expanded or "view all" when collapsed. It
 * then copies the flag to the media adapter, reloads the stored media sizes and refreshes the
 * list.
 */
package app.ui2;

import android.view.View;


import org.calnolin.printplugin.AdditionalMediaDialog;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.R;

public final class PrinterInfoClickListener2 implements View.OnClickListener {
    public final CalnolinPrinterInfoActivity activity;
    public final int mode;

    public PrinterInfoClickListener2(CalnolinPrinterInfoActivity calnolinPrinterInfoActivity, int mode) {
        this.mode = mode;
        this.activity = calnolinPrinterInfoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        CalnolinPrinterInfoActivity calnolinPrinterInfoActivity = this.activity;
        // 0 opens the additional media dialog; any other mode toggles the full media list
        switch (mode) {
            case 0:
                // The service connection must already be bound to a CalnolinPrintService, since
                // its result is cast and its core read at once.
                AdditionalMediaDialog additionalMediaDialog = new AdditionalMediaDialog(((CalnolinPrintService) calnolinPrinterInfoActivity.serviceConnection.getService()).core, calnolinPrinterInfoActivity.printerId.getLocalId(), calnolinPrinterInfoActivity.discoveryCallback);
                additionalMediaDialog.show(calnolinPrinterInfoActivity.getSupportFragmentManager(), AdditionalMediaDialog.class.getName());
                return;
            default:
                if (calnolinPrinterInfoActivity.isMediaExpanded2) {
                    calnolinPrinterInfoActivity.isMediaExpanded2 = false;
                    calnolinPrinterInfoActivity.viewAllButton.setText(calnolinPrinterInfoActivity.getResources().getString(R.string.view_all));
                } else {
                    calnolinPrinterInfoActivity.isMediaExpanded2 = true;
                    calnolinPrinterInfoActivity.viewAllButton.setText(calnolinPrinterInfoActivity.getResources().getString(R.string.hide));
                }
                // The adapter's showAll has to match the new flag before the refresh below, so the
                // list is redrawn with the new setting.
                calnolinPrinterInfoActivity.mediaAdapter.showAll = calnolinPrinterInfoActivity.isMediaExpanded2;

                calnolinPrinterInfoActivity.getStoredMediaSizes();
                calnolinPrinterInfoActivity.refreshMediaAdapter();
                return;
        }
    }
}
