/*
 * Asks the user to confirm before a tapped cloud printer is added. The click only opens a dialog,
 * and all saving is left to an AddPrinterDialogListener, which is built with this listener's
 * adapter, printer, name and location and runs only when Add is pressed.
 */
package org.calnolin.printplugin;

import android.support.v7.app.AlertDialog;
import android.view.View;

import org.calnolin.cloudlibrary.model.printer.CloudPrinterInfo;

/**
 * Handler for clicks on a printer list item.
 */
final class AddPrinterClickListener implements View.OnClickListener {
    private final PrivateCloudPrintersActivity.CloudPrinterAdapter host;
    private final CloudPrinterInfo printer;
    private final String name;
    private final String location;

    AddPrinterClickListener(PrivateCloudPrintersActivity.CloudPrinterAdapter adapter, CloudPrinterInfo printer,
                            String name, String location) {
        this.host = adapter;
        this.printer = printer;
        this.name = name;
        this.location = location;
    }

    @Override public final void onClick(View v) {
        PrivateCloudPrintersActivity.CloudPrinterAdapter adapter = this.host;
        // The dialog is built on the adapter's activity. Cancel has a null listener, so it just
        // closes the dialog and nothing is stored.
        new AlertDialog.Builder(host.activity).setMessage(R.string.add_confirmation)
                .setPositiveButton(R.string.add, new AddPrinterDialogListener(
                        adapter, this.printer, this.name, this.location))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
