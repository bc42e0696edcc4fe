/*
 * Handles a tap on a printer row in the private-cloud printer list by showing a confirmation
 * dialog. The device, name and location captured at construction are handed to an
 * AddPrinterConfirmListener, which adds the printer only if the user taps the add button. Cancel
 * just closes the dialog.
 */
package app.ui2;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.calnolin.printplugin.PrivateCloudPrintersActivity;
import org.calnolin.printplugin.R;

import app.devices.Device;

public final class AddPrinterClickListener implements View.OnClickListener {
    public final PrivateCloudPrintersActivity.PrinterListAdapter adapter;
    public final Device printer;
    public final String name;
    public final String location;

    public AddPrinterClickListener(PrivateCloudPrintersActivity.PrinterListAdapter adapter, Device device, String name, String location) {
        this.adapter = adapter;
        this.printer = device;
        this.name = name;
        this.location = location;
    }

    @Override
    public final void onClick(View view) {
        PrivateCloudPrintersActivity.PrinterListAdapter adapter = this.adapter;
        // The dialog is built on the adapter's activity, so that activity must still be alive when
        // the row is tapped.
        PrivateCloudPrintersActivity privateCloudPrintersActivity = adapter.activity;
        // Ask for confirmation before adding the printer
        AlertDialog.Builder builder = new AlertDialog.Builder(privateCloudPrintersActivity);
        builder.setMessage(R.string.add_confirmation);
        builder.setPositiveButton(R.string.add, new AddPrinterConfirmListener(adapter, this.printer, this.name, this.location));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
