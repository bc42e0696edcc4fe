/*
 * Runs when the print service is bound for CalnolinPrinterInfoActivity and starts checking the
 * shown printer. It registers the printer id with the service's authentication handler and sets
 * that handler's host activity. It then shows the progress bar and hides the error layout and info
 * card. Wi-Fi Direct printers go through discovery and device tracking. All other printers get a
 * CloudPrinterConnection to the address the service core reports, with results going to a
 * ConnectionResultHandler.
 */
package app.ui2;

import android.view.View;

import org.calnolin.printlibrary.P2pManager;
import org.calnolin.printlibrary.PrinterIds;
import org.calnolin.printplugin.CloudPrinterConnection;
import org.calnolin.printplugin.ConnectionResultHandler;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.NoOpDiscoveryListener;
import org.calnolin.printplugin.PrinterDiscoveryManager;
import org.calnolin.printplugin.TrackedDeviceListener;
import org.calnolin.util.ServiceBinding;

public final class PrinterServiceBindListener implements ServiceBinding.BindListener {
    public final CalnolinPrinterInfoActivity activity;

    public PrinterServiceBindListener(CalnolinPrinterInfoActivity calnolinPrinterInfoActivity) {
        this.activity = calnolinPrinterInfoActivity;
    }

    @Override
    public final void onBound(Object obj) {
        CalnolinPrintService calnolinPrintService = (CalnolinPrintService) obj;
        PrinterAuthHandler printerAuthHandler = calnolinPrintService.authenticationListener;
        CalnolinPrinterInfoActivity calnolinPrinterInfoActivity = this.activity;
        printerAuthHandler.pendingPrinters.add(calnolinPrinterInfoActivity.printerId);
        calnolinPrintService.authenticationListener.hostActivity = calnolinPrinterInfoActivity;
        if (PrinterIds.Type.WIFI_DIRECT == PrinterIds.getType(calnolinPrinterInfoActivity.printerId.getLocalId())) {
            calnolinPrinterInfoActivity.capabilityProgressBar.setVisibility(View.VISIBLE);
            calnolinPrinterInfoActivity.errorLayout.setVisibility(View.GONE);
            calnolinPrinterInfoActivity.printerInfoCard.setVisibility(View.GONE);
            // Without a P2pManager nothing further is started here and the progress bar stays
            // visible.
            if (calnolinPrintService.core.getP2pManager() != null) {
                // The discovery manager is stored on the activity as jobMonitor. The device is
                // then tracked by its local id with a TrackedDeviceListener bound to the activity.
                calnolinPrinterInfoActivity.jobMonitor = new PrinterDiscoveryManager(calnolinPrintService, new NoOpDiscoveryListener());
                calnolinPrinterInfoActivity.jobMonitor.startDiscovery();
                P2pManager p2pManager = calnolinPrintService.core.getP2pManager();
                if (p2pManager != null) {
                    p2pManager.trackDevice(calnolinPrinterInfoActivity.printerId.getLocalId(), new TrackedDeviceListener(calnolinPrinterInfoActivity));
                    return;
                }
                return;
            }
            return;
        }
        calnolinPrinterInfoActivity.capabilityProgressBar.setVisibility(View.VISIBLE);
        calnolinPrinterInfoActivity.errorLayout.setVisibility(View.GONE);
        calnolinPrinterInfoActivity.printerInfoCard.setVisibility(View.GONE);
        // isPrinting is set only on this path, before the connection is created.
        calnolinPrinterInfoActivity.isPrinting = true;
        calnolinPrinterInfoActivity.statusTracker = new CloudPrinterConnection(calnolinPrinterInfoActivity, calnolinPrintService.core.getAddress(calnolinPrinterInfoActivity.printerId), calnolinPrinterInfoActivity.printerId, new ConnectionResultHandler(calnolinPrinterInfoActivity, calnolinPrintService));
    }
}
