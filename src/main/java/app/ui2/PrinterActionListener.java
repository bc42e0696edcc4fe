/*
 * Handles a positive click in a printer-info dialog, with the mode chosen at construction deciding
 * what happens to the activity's printerRecord. Mode 0 removes the stored printer and closes the
 * activity. Any other mode resets the displayed name to the record's saved original name, or to
 * the shown model name when none was saved. It then either removes the record when its type is 1,
 * or replaces it with a copy carrying the reset name and reloads it by the printer's local id.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.CalnolinPrinterInfoActivity;

public final class PrinterActionListener implements DialogInterface.OnClickListener {
    public final CalnolinPrinterInfoActivity activity;
    public final int mode;

    public PrinterActionListener(CalnolinPrinterInfoActivity calnolinPrinterInfoActivity, int mode) {
        this.mode = mode;
        this.activity = calnolinPrinterInfoActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        CalnolinPrinterInfoActivity calnolinPrinterInfoActivity = this.activity;
        // 0 forgets the printer; any other mode restores its original name
        switch (mode) {
            case 0:
                calnolinPrinterInfoActivity.printerRepository.removePrinter(calnolinPrinterInfoActivity.printerRecord);
                calnolinPrinterInfoActivity.finish();
                return;
            default:
                PrinterRecord currentRecord = calnolinPrinterInfoActivity.printerRecord;
                // With no stored record, neither the name nor the repository is changed.
                if (currentRecord != null) {
                    String string = currentRecord.getExtra("extra_original_name");
                    if (string == null) {
                        string = calnolinPrinterInfoActivity.modelName.getText().toString();
                    }
                    calnolinPrinterInfoActivity.printerName = string;
                    calnolinPrinterInfoActivity.printerNameView.setText(string);
                    calnolinPrinterInfoActivity.getSupportActionBar().setTitle(string);
                    PrinterRecord printerRecord = calnolinPrinterInfoActivity.printerRecord;
                    // A type 1 record is dropped instead of renamed and printerRecord becomes
                    // null, so later code on the activity must cope with a missing record.
                    if (printerRecord.type == 1) {
                        calnolinPrinterInfoActivity.printerRepository.removePrinter(printerRecord);
                        calnolinPrinterInfoActivity.printerRecord = null;
                        return;
                    } else {
                        calnolinPrinterInfoActivity.printerRepository.replacePrinter(printerRecord, new PrinterRecord(printerRecord.uuid, printerRecord.address, printerRecord.type, string));
                        // The activity then holds the record re-read from the repository by the
                        // printer's local id, not the new instance built above.
                        calnolinPrinterInfoActivity.printerRecord = calnolinPrinterInfoActivity.printerRepository.findPrinterByAddress(calnolinPrinterInfoActivity.printerId.getLocalId());
                        return;
                    }
                }
                return;
        }
    }
}
