/*
 * Handles a dialog button press according to the action code fixed at construction. Code 0 takes
 * the text from the printer info activity's rename field, shows it as the printer name and the
 * action-bar title, and stores it. Any other code does nothing.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.CalnolinPrinterInfoActivity;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    
    public final int action;
    public final Object target;

    public ButtonClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int witchButton) {
        switch (action) {

            case 0: // Rename printer positive button.

                // For action 0 the target must be the printer info activity; any other object
                // fails this cast with ClassCastException.
                CalnolinPrinterInfoActivity activity = (CalnolinPrinterInfoActivity) target;
                String newName = activity.renameField.getText().toString();
                activity.printerName = newName;
                activity.printerNameView.setText(newName);
                activity.getSupportActionBar().setTitle(newName);
                // With a stored record, a copy that keeps uuid, address and type but carries the
                // new name replaces it, and the record is then read back from the store by local
                // id so the activity holds the stored version; without one, a new record is built
                // from the local id and description and saved.
                if (activity.printerRecord != null) {
                    PrinterRecord oldPrinterRecord = activity.printerRecord;
                    StoredPrinterStore repository = activity.printerRepository;
                    PrinterRecord newPrinterRecord = new PrinterRecord(oldPrinterRecord.uuid, oldPrinterRecord.address,
                            oldPrinterRecord.type,  newName);
                    repository.replacePrinter(oldPrinterRecord, newPrinterRecord);
                    activity.printerRecord = activity.printerRepository.findPrinterByAddress(
                            activity.printerId.getLocalId());
                }
                else {
                     activity.printerRecord = new PrinterRecord(activity.printerId.getLocalId(),
                            activity.printerDescription, 1, activity.printerName);
                    activity.printerRepository.savePrinter(activity.printerRecord);
                }
                break;
            // Actions 1 and 2 were the cancel buttons of the newer settings screen's PIN and
            // hidden-printer dialogs (app.printui), which stay out of the build with that screen.
        }
    }
}
