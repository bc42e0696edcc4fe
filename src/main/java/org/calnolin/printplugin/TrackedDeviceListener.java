/*
 * When peer-to-peer tracking reports a connected device, opens a new CloudPrinterConnection to
 * this printer's address with a ConnectionResultHandler, which starts the connect and printer-info
 * sequence. Nothing happens if the print service is not bound, and untracked devices are ignored.
 */
package org.calnolin.printplugin;

import org.calnolin.printlibrary.P2pManager;

public final class TrackedDeviceListener implements P2pManager.TrackingListener {
    public final CalnolinPrinterInfoActivity activity;

    public TrackedDeviceListener(CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTracked(P2pManager.ConnectedDevice device) {
        CalnolinPrinterInfoActivity activity = this.activity;
        CalnolinPrintService printService = (CalnolinPrintService) activity.serviceConnection.getService();
        if (printService != null) {
            activity.statusTracker = new CloudPrinterConnection(activity, printService.core.getAddress(activity.printerId), activity.printerId, new ConnectionResultHandler(activity, printService));
        }
    }

    @Override
    public void onUntracked(String deviceAddress) {
    }
}
