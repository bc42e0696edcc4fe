package org.calnolin.printplugin;

import android.content.DialogInterface;

/**
 * Applies the typed name to the activity. An existing record is renamed, and a missing one is
 * created as type 1 and added. ApplyNameClickListener later removes such type 1 records instead of
 * renaming them.
 */
final class RenameClickListener implements DialogInterface.OnClickListener {
    private final CalnolinPrinterInfoActivity activity;

    RenameClickListener(CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newPrinterName = activity.renameField.getText().toString();
        activity.setPrinterName(newPrinterName);
        if (activity.printerRecord != null) {
            activity.printerStore.renamePrinter(activity.printerRecord, newPrinterName);
        } else {
            activity.printerRecord = new PrinterEntry2(activity.address, activity.displayName, 1);
            activity.printerStore.addPrinter(activity.printerRecord);
        }
    }
}
