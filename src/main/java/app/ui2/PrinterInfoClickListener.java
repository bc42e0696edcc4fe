/*
 * Starts a test print from the printer info screen. The click disables printing on
 * CalnolinPrinterInfoActivity and clears its dialog flag, snackbar and test job. It then runs a
 * TestPrintTask for the stored service, with a PrinterDialogHolder that holds the printer info,
 * the service and the activity.
 */
package app.ui2;

import android.view.View;


import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.PrinterDialogHolder;
import org.calnolin.printplugin.PrinterInfoHandler;
import org.calnolin.printplugin.TestPrintTask;

public final class PrinterInfoClickListener implements View.OnClickListener {
    public final CalnolinPrintService service;
    public final CalnolinPrinterInfo printerInfo;
    public final PrinterInfoHandler owner;

    public PrinterInfoClickListener(PrinterInfoHandler printerInfoHandler, CalnolinPrintService calnolinPrintService, CalnolinPrinterInfo calnolinPrinterInfo) {
        this.owner = printerInfoHandler;
        this.service = calnolinPrintService;
        this.printerInfo = calnolinPrinterInfo;
    }

    @Override
    public final void onClick(View view) {
        PrinterInfoHandler printerInfoHandler = owner;
        CalnolinPrinterInfoActivity calnolinPrinterInfoActivity = printerInfoHandler.activity;
        // The activity state is reset before the task is created, so the new run starts with no
        // snackbar or test job left from an earlier one.
        calnolinPrinterInfoActivity.setPrintEnabled(false);
        calnolinPrinterInfoActivity.isDialogShowing = false;
        calnolinPrinterInfoActivity.snackbar = null;
        calnolinPrinterInfoActivity.testJob = null;
        new TestPrintTask(this.service, new PrinterDialogHolder(this.printerInfo, this.service, calnolinPrinterInfoActivity)).execute(new Void[0]);
    }
}
