/*
 * Puts a printer's name back to its original value when the dialog button is pressed. Records of
 * type 1 are removed and cleared. Other records are renamed back in the store.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

final class ApplyNameClickListener implements DialogInterface.OnClickListener {
    private final CalnolinPrinterInfoActivity activity;

    ApplyNameClickListener(CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.printerRecord != null) {
            // The original name is taken from the record's extra. If that extra is missing, the
            // model name shown in the activity is used instead.
            String originalName = activity.printerRecord.getExtra("extra_original_name");
            if (originalName == null) {
                originalName = activity.modelNameView.getText().toString();
            }
            activity.setPrinterName(originalName);
            // Type 1 is the type RenameClickListener gives to records it creates.
            if (activity.printerRecord.type == 1) {
                activity.printerStore.removePrinter(activity.printerRecord);
                activity.printerRecord = null;
            } else {
                activity.printerStore.renamePrinter(activity.printerRecord, originalName);
            }
        }
    }
}
