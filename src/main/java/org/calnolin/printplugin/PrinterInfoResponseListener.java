package org.calnolin.printplugin;

import android.print.PrintAttributes;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrintJob;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printlibrary.Options;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

import app.ui2.AppRestrictions;
import app.ui2.PrintSettings;

/**
 * Last step before core. It records analytics for the real printer and stores the chosen duplex
 * and media size per printer, then either queues the job or holds it for a PIN.
 */
public final class PrinterInfoResponseListener implements CalnolinDiscovery.PrinterInfoListener
{
    public final PrinterConnectionInfo connectionInfo;
    public final PrinterInfoRequestCallback requestCallback;

    public PrinterInfoResponseListener(PrinterInfoRequestCallback requestCallback, PrinterConnectionInfo connectionInfo)
    {
        this.requestCallback = requestCallback;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public final void onPrinterInfoAvailable(CalnolinPrinterInfo printerInfo, CalnolinJobOptions jobOptions)
    {
        CalnolinJobOptions updatedOptions = new CalnolinJobOptions(jobOptions);
        requestCallback.service.fillJobAttributes(
                requestCallback.analytics, requestCallback.bundle, printerInfo, requestCallback.job, updatedOptions);
        CalnolinPrintService service = requestCallback.service;

        // The same reset that failJob performs.
        service.state.ready = true;
        service.state.currentPrinter = null;

        // Remember the duplex mode and media size chosen for this printer
        PrintSettings optionsStore = service.optionsStore;
        PrintAttributes attributes = requestCallback.job.getInfo().getAttributes();
        String localId = requestCallback.localId;
        if (localId != null) {
            HashMap<String, String> storedOptions = new HashMap<>();
            // The framework attributes take precedence. Without them, duplex is stored only when
            // more than one duplex choice exists.
            if (attributes != null) {
                storedOptions.put("Duplex", String.valueOf(attributes.getDuplexMode()));
            } else {
                Options<Integer> duplex = updatedOptions.getDuplex();
                if (duplex.getAvailable().size() > 1) {
                    storedOptions.put("Duplex", String.valueOf(duplex.getValidSelection()));
                }
            }
            if (attributes != null) {
                String mediaSizeId = attributes.getMediaSize().getId();
                String mediaSizeName = optionsStore.mediaSizeMappings.getMediaSizeName(mediaSizeId);
                if (mediaSizeName != null) {
                    storedOptions.put("MediaSize", mediaSizeName);
                }
            }
            PrintSettings.StoredJobOptions jobOptionsStore = optionsStore.jobOptions;
            JSONObject allOptions = jobOptionsStore.storedOptions;
            // The printer's entry under its local id replaces the old one. Preferences are written
            // only when the JSON text changed, and a JSONException leaves this printer's entry
            // unchanged.
            if (allOptions != null) {
                String previous = allOptions.toString();
                JSONObject printerOptions = new JSONObject();
                Iterator<String> keys = storedOptions.keySet().iterator();
                try {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        printerOptions.put(key, storedOptions.get(key));
                    }
                    allOptions.put(localId, printerOptions);
                } catch (JSONException e) {
                    // options that cannot be stored are skipped
                }
                if (!allOptions.toString().equals(previous)) {
                    jobOptionsStore.preferences.edit().putString("preference_key__stored_job_options", allOptions.toString()).apply();
                }
            }
        }

        // Pushes the printer's current info back to discovery when the printer is known.
        PrinterInfo discoveredPrinterInfo = service.printerInfos.get(localId);
        if (discoveredPrinterInfo != null) {
            service.discovery.updatePrinter(discoveredPrinterInfo);
        }

        Timber.i("Sending print job to Calnolin Core");
        service.currentJob = service.new PrintJobListener(requestCallback.job, requestCallback.analytics, requestCallback.bundle);
        // Reported as secure_printing in job_info.
        service.currentJob.secureMode = printerInfo.isSslSupported();
        CalnolinPrintJob calnolinJob = new CalnolinPrintJob(service.core, requestCallback.job, connectionInfo, service.currentJob);
        AppRestrictions restrictions = requestCallback.restrictions;
        // PIN printing is required but off for this job, so the job is not queued and
        // PinPrintingCallback keeps it. The framework job is started if still queued, because only
        // a started job can be blocked, and is then blocked waiting for a PIN.
        if (restrictions.hasRestriction("PinPrinting") && !jobOptions.getPinPrinting().getSelection()) {
            service.pinPrintingAccepted = false;
            CalnolinJobOptions options = new CalnolinJobOptions(service.core.getDefaultJobOptions());
            service.pinPrintingListener = new PinPrintingCallback(requestCallback.service, options, calnolinJob, requestCallback.job);
            CalnolinPrintService.PrintJobListener listener = service.currentJob;
            String label = requestCallback.job.getInfo().getLabel();
            PrintJob printJob = listener.printJob;
            if (printJob.isQueued()) {
                printJob.start();
            }
            printJob.block(service.getString(R.string.calnolin_printer_state__waiting_for_pin));
            CalnolinPrintService.showPrintingNotification(0, label);
        } else if (restrictions.hasRestriction("PinPrinting") && jobOptions.getPinPrinting().getValidSelection() && !TextUtils.isEmpty(jobOptions.getPin())) {
            CalnolinPrintService.showPinNotification(service, jobOptions.getPin());

            service.pinPrintingAccepted = true;
            service.core.queuePrintJob(calnolinJob);
        } else {
            service.pinPrintingAccepted = true;
            service.core.queuePrintJob(calnolinJob);
        }
    }

    @Override
    public final void onPrinterInfoUnavailable()
    {
        String failureMessage = requestCallback.service.core.getConnectionFailureMessage(
                requestCallback.job.getInfo().getPrinterId(), "failed-connection-error");
        requestCallback.service.failJob(requestCallback.job, requestCallback.analytics, requestCallback.bundle, failureMessage);
    }
}
