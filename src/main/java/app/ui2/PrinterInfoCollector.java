/*
 * Handles the result of querying one discovered printer. It fills in a missing uuid in storage and
 * in memory, and skips the printer when SSL is required but unsupported. Otherwise it adds the
 * printer to the shared list passed to the discovery manager.
 */
package app.ui2;

import android.print.PrinterInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printplugin.PrinterDiscoveryManager;

import timber.log.Timber;

public final class PrinterInfoCollector implements CalnolinDiscovery.PrinterInfoListener {
    public final PrinterDiscoveryManager activity;
    /**
     * Shared across callbacks: each available printer is appended and the whole list is re-sent,
     * so earlier entries stay.
     */
    public final List printers;
    public final PrinterRecord service;

    public PrinterInfoCollector(PrinterDiscoveryManager printerDiscoveryManager, PrinterRecord printerRecord, ArrayList printers) {
        this.activity = printerDiscoveryManager;
        this.service = printerRecord;
        this.printers = printers;
    }

    @Override // org.calnolin.printlibrary.CalnolinDiscovery.PrinterInfoListener
    public final void onPrinterInfoAvailable(CalnolinPrinterInfo calnolinPrinterInfo, CalnolinJobOptions calnolinJobOptions) {
        Timber.d(
                "queryPrinterInfo : onPrinterInfoAvailable",
                new Object[0]);
        PrinterRecord printerRecord = this.service;
        // Only an empty or null uuid is replaced. The store receives the old record and a new one
        // with the discovered uuid before the in-memory record is changed, so toPrinterInfo below
        // sees the uuid.
        if (TextUtils.isEmpty(printerRecord.uuid)) {
            String uuid = calnolinPrinterInfo.getUuid();
            StoredPrinterStore storedPrinterStore = this.activity.storage;
            PrinterRecord updatedRecord = new PrinterRecord(uuid, printerRecord.address, printerRecord.type, printerRecord.name);
            storedPrinterStore.replacePrinter(printerRecord, updatedRecord);
            printerRecord.uuid = uuid;
        }
        // A default getSslRequired() of 1 drops printers without SSL support; the uuid update
        // above has already been saved.
        if (this.activity.printService.core.getDefaultJobOptions().getSslRequired() == 1 && !calnolinPrinterInfo.isSslSupported()) {
            Timber.d(
                    "queryPrinterInfo :  returning as ssl is not supported when ssl settings is always",
                    new Object[0]);
            return;
        }
        PrinterInfo printerInfo = printerRecord.toPrinterInfo(this.activity.printService);
        List list = this.printers;
        list.add(printerInfo);
        this.activity.updatePrinters(list);
    }

    /**
     * Nothing happens when info is unavailable, so the printer is not added.
     */
    @Override // org.calnolin.printlibrary.CalnolinDiscovery.PrinterInfoListener
    public final void onPrinterInfoUnavailable() {
    }
}
