/*
 * Holds the printer description, print service and info activity as a test-print callback; it
 * declares no methods of its own, so it only carries these three references.
 */
package org.calnolin.printplugin;

import org.calnolin.printlibrary.CalnolinPrinterInfo;

public final class PrinterDialogHolder implements TestPrintTask.TestPrintCallback {
    public final CalnolinPrinterInfo printerInfo;
    public final CalnolinPrintService printService;
    public final CalnolinPrinterInfoActivity activity;

    public PrinterDialogHolder(final CalnolinPrinterInfo printerInfo, final CalnolinPrintService printService, final CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
        this.printerInfo = printerInfo;
        this.printService = printService;
    }


}
