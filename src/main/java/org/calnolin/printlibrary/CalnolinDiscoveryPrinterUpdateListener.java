/*
 * Handles an update for one printer found during discovery: it stores the new info under its key,
 * clears the pending record for the info it was created with, and shows the new info in the shared
 * adapter.
 */
package org.calnolin.printlibrary;

import android.print.PrinterInfo;

final class CalnolinDiscoveryPrinterUpdateListener implements TrackingHandler.TrackingListener {
    private final CalnolinDiscovery discovery;
    private final String printerKey;

    private final PrinterInfo pendingInfo;

    CalnolinDiscoveryPrinterUpdateListener(
            final CalnolinDiscovery discovery,
            final String printerKey,

            final PrinterInfo pendingInfo
    ) {

        this.discovery = discovery;
        this.printerKey = printerKey;
        this.pendingInfo = pendingInfo;
    }

    @Override
    public final void onPrinterUpdated(PrinterInfo updatedPrinterInfo) {

        // Replaces any earlier entry under the same key, so the map keeps one info per printer
        // key.
        discovery.printers.put(printerKey, updatedPrinterInfo);
        CalnolinDiscovery.removePending(pendingInfo.getId());

        CalnolinDiscovery.adapter.add(updatedPrinterInfo);
        CalnolinDiscovery.adapter.notifyDataSetChanged();
        CalnolinDiscovery.adapter.setNotifyOnChange(false);
    }
}
