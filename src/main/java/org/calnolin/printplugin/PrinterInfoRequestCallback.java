package org.calnolin.printplugin;

import android.os.Bundle;
import android.printservice.PrintJob;

import org.calnolin.printlibrary.PrinterConnectionInfo;

import app.ui2.AppRestrictions;

/**
 * Runs after submitJob opens the connection. Once connected, it requests printer info through a
 * PrinterInfoResponseListener; a failed connection fails the job through failJob.
 */
public final class PrinterInfoRequestCallback implements CloudPrinterConnection.ConnectionCallback
{
    public final Analytics.DualMap analytics;
    public final Bundle bundle;
    public final PrintJob job;
    public final String localId;
    public final AppRestrictions restrictions;
    public final CalnolinPrintService service;

    public PrinterInfoRequestCallback(CalnolinPrintService service, Analytics.DualMap analytics, Bundle bundle, PrintJob job, String localId, AppRestrictions restrictions)
    {
        this.service = service;
        this.analytics = analytics;
        this.bundle = bundle;
        this.job = job;
        this.localId = localId;
        this.restrictions = restrictions;
    }

    @Override
    public final void onConnected(PrinterConnectionInfo connectionInfo)
    {
        PrinterInfoResponseListener listener = new PrinterInfoResponseListener(this, connectionInfo);
        service.core.requestPrinterInfo(connectionInfo, job, listener);
    }

    @Override
    public final void onFailed()
    {
        // This reason maps to the cloud authentication message in getFailureMessage.
        String failureMessage = service.core.getConnectionFailureMessage(
                job.getInfo().getPrinterId(), "job_status_cloud_authentication_failure");
        service.failJob(job, analytics, bundle, failureMessage);
    }
}
