/*
 * Once the connection is up, asks the service's core for job options for the activity's print job
 * and the listener's document over that connection, with the activity as receiver. The returned
 * closeable is kept on the activity, and a failed connection does nothing here.
 */
package org.calnolin.printplugin;

import org.calnolin.printlibrary.PrinterConnectionInfo;

/**
 * Handle connection results from printer connection during print job options request
 */
public final class JobOptionsConnectListener implements CloudPrinterConnection.ConnectionCallback {
    public final AdvancedPrintOptionsActivity.ServiceListener listener;
    public final CalnolinPrintService service;

    public JobOptionsConnectListener(AdvancedPrintOptionsActivity.ServiceListener listener, CalnolinPrintService service) {
        this.listener = listener;
        this.service = service;
    }

    @Override
    public final void onConnected(PrinterConnectionInfo connection) {
        listener.activity.closeable =
                service.core.getJobOptions(
                        listener.activity.printJobInfo,
                        listener.documentInfo,

                        connection,
                        listener.activity
                );
    }

    @Override
    public final void onFailed() {
    }

}
