/*
 * Handles a request to start printer status monitoring for a client Messenger. Under the job
 * handler's monitor lock it either adds the client to the existing PrinterStatusMonitor for the
 * address or builds one from freshly queried printer info and a native status-monitor handle. Only
 * monitors with a non-zero handle are stored in the job handler's map, where
 * StopMonitoringPrinterStatusTask later finds them under the same lock.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.PrinterStatusMonitor;
import org.calnolin.common.ServiceMessage;
import org.calnolin.common.StatusParams;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

import timber.log.Timber;

/**
 * StartMonitoringPrinterStatusTask starts monitoring a printer status.
 * <p>
 * This task adds the client to a PrinterStatusMonitor.
 */
public class StartMonitoringPrinterStatusTask extends AbstractPrinterInfoTask
{
    public StartMonitoringPrinterStatusTask(ServiceMessage message,
                                            WprintService service,
                                            WprintJni jni)
    {
        super(message, service, jni);
    }

    //region AsyncTask

    @Override
    public Intent doInBackground(Void... params)
    {
        boolean failed = false;
        Messenger messenger = message.getMessenger();
        // Without a Messenger there is no client to register or reply to, so the task ends with no
        // result intent rather than an error intent.
        if (messenger == null)
        {
            return null;
        }

        String printerAddress = null;
        String originatingUserName = null;
        String authenticationToken = null;
        if (extras != null)
        {
            printerAddress = extras.getString("printer-address");
            // The user name defaults to an empty string when absent, while the address and token
            // stay null if missing or if there are no extras at all.
            originatingUserName = extras.getString("job-originating-user-name", "");
            authenticationToken = extras.getString("authentication-token");
        }

        WprintService.JobHandler jobHandler = getJobHandler();
        // A missing address or job handler counts as a failure and yields the communication-error
        // intent.
        if (!TextUtils.isEmpty(printerAddress) && jobHandler != null)
        {
            // Holding this lock makes lookup, creation and registration one step, so two requests
            // for the same address cannot both create and store a monitor.
            synchronized (jobHandler.getPrinterStatusMonitorSyncObject())
            {
                PrinterStatusMonitor monitor = jobHandler.getPrinterStatusMonitoryMap()
                        .get(printerAddress);
                if (monitor != null)
                {
                    monitor.addClient(message.getMessenger());
                }
                else
                {
                    Timber.d("calling getPrinterInfo() from StartMonitoringPrinterStatusTask");
                    PrinterInfo printerInfo = getPrinterInfo(printerAddress, extras);
                    // Printer info that carries an error result is handled like a null one: the
                    // failure flag is set and no monitor is created.
                    if (printerInfo != null && printerInfo.getErrorResult() == null)
                    {
                        WprintJni jni = getJni();
                        long printerStatusMonitorHandle = jni.callNativeMonitorStatusSetup(
                                printerAddress,
                                printerInfo.getPortNum(),
                                printerInfo.getIppResource(),
                                printerInfo.getUriScheme(),
                                originatingUserName,
                                authenticationToken);

                        monitor = new PrinterStatusMonitor(getService(), jni,
                                                           printerAddress,
                                                           printerStatusMonitorHandle);

                        // Monitoring could not be set up; report the current status once
                        if (printerStatusMonitorHandle == 0)
                        {
                            StatusParams status = jni.callNativeGetPrinterStatus(
                                    printerAddress,
                                    printerInfo.getPortNum(),
                                    printerInfo.getIppResource(),
                                    printerInfo.getUriScheme(),
                                    authenticationToken);
                            monitor.updateStatus(status);
                        }
                        monitor.addClient(message.getMessenger());

                        // A zero handle keeps the monitor out of the map, so the client is removed
                        // from it again and the next request for this address repeats the whole
                        // setup.
                        if (printerStatusMonitorHandle != 0)
                        {
                            jobHandler.setPrinterStatusMonitorMap(printerAddress, monitor);
                        }
                        else
                        {
                            monitor.removeClient(message.getMessenger());
                        }
                    }
                    else
                    {
                        Timber.d("getPrinterInfo() returned null");
                        failed = true;
                    }
                }

                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }
        else
        {
            failed = true;
        }

        // A null result means success or the early no-Messenger exit; otherwise the returned
        // intent reports failed-communication-error.
        return failed ? createErrorReturnIntent("failed-communication-error") : null;
    }

    //endregion
}
