/*
 * Handles a request to stop status updates for one client Messenger at a printer address. It takes
 * the same job-handler lock used by StartMonitoringPrinterStatusTask, so client removal and map
 * updates cannot interleave with a start request for the same address.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;

import org.calnolin.common.PrinterStatusMonitor;
import org.calnolin.common.ServiceMessage;
import org.calnolin.printservice.WprintService;

/**
 * StopMonitoringPrinterStatusTask stops monitoring a printer status.
 * <p>
 * This task removes the client from a PrinterStatusMonitor and drops the monitor
 * once it has no clients left.
 * </p>
 */
public class StopMonitoringPrinterStatusTask extends AbstractMessageTask
{
    public StopMonitoringPrinterStatusTask(ServiceMessage message,
                                           WprintService service)
    {
        super(message, service);
    }

    //region AsyncTask

    @Override
    public Intent doInBackground(Void... params)
    {
        Messenger messenger = message.getMessenger();
        if (messenger == null)
        {
            return null;
        }

        String printerAddress = null;
        if (extras != null)
        {
            printerAddress = extras.getString("printer-address");
        }

        WprintService.JobHandler jobHandler = getJobHandler();
        // A missing address, job handler or monitor is not reported; the task returns null in
        // every case.
        if (!TextUtils.isEmpty(printerAddress) && jobHandler != null)
        {
            synchronized (jobHandler.getPrinterStatusMonitorSyncObject())
            {
                PrinterStatusMonitor monitor = jobHandler.getPrinterStatusMonitoryMap()
                        .get(printerAddress);
                if (monitor != null)
                {
                    // A true result from removeClient is what removes the map entry, so the next
                    // start request for this address sets up a new monitor.
                    if (monitor.removeClient(message.getMessenger()))
                    {
                        jobHandler.getPrinterStatusMonitoryMap().remove(printerAddress);
                    }
                }
            }
        }

        return null;
    }

    //endregion
}
