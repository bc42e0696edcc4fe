/*
 * Handles the outcome of a PIN prompt for one print job. A cancel aborts the Android print job and
 * reports a canceled result to the service's current job. A non-empty PIN is stored in the job
 * options, which become the core's defaults, and the IPP job is then queued.
 */
package org.calnolin.printplugin;

import android.printservice.PrintJob;
import android.text.TextUtils;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinJobResult;
import org.calnolin.printlibrary.CalnolinPrintJob;
import org.calnolin.printlibrary.PinPrintingListener;

import app.ui2.NotificationHelper;

public final class PinPrintingCallback implements PinPrintingListener {
    public final PrintJob printJob;
    public final CalnolinJobOptions options;
    public final CalnolinPrintJob ippJob;
    public final CalnolinPrintService service;

    public PinPrintingCallback(CalnolinPrintService service, CalnolinJobOptions options, CalnolinPrintJob ippJob, PrintJob printJob) {
        super();
        this.service = service;
        this.options = options;
        this.ippJob = ippJob;
        this.printJob = printJob;
    }

    @Override
    public final void onCancelled() {
        NotificationHelper.cancelNotification(service, 1003);
        printJob.cancel();
        CalnolinJobResult.Builder result = new CalnolinJobResult.Builder("print-job-canceled-pin-printing-rejected", printJob.getId().toString());
        service.currentJob.onCancel(result.build());
    }

    @Override
    public final void onPinInfo(String pin) {
        // An empty or null PIN does nothing, so the job is neither queued nor canceled.
        if (!TextUtils.isEmpty(pin)) {
            options.setPin(pin);
            options.getPinPrinting().setSelection(true);
            service.core.setDefaultJobOptions(options);
            service.pinPrintingAccepted = true;
            service.core.queuePrintJob(ippJob);
        }
    }
}
