package org.calnolin.printplugin;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's print framework as a print service sees it: binds the service, opens a discovery
 * session, tracks printers, queues and cancels jobs, and keeps what the service reports (printers
 * with their states and capabilities, each job's states and status text).
 */
public final class PrintFramework extends IPrintServiceClient.Stub {
    public final Map<PrinterId, PrinterInfo> printers = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<PrintJobId, PrintJobInfo> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<PrintJobId, List<Integer>> jobStates = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<PrintJobId, byte[]> documents = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The copies the user asks for in the jobs queued next. */
    public int copies = 1;
    private final IPrintService service;
    private boolean sessionOpen;

    /** Binds the print service the way the framework does and hands it this client. */
    public PrintFramework(CalnolinPrintService printService) throws RemoteException {
        service = IPrintService.Stub.asInterface(printService.onBind(new Intent("android.printservice.PrintService")));
        service.setClient(this);
        AppHost.idle();
    }

    public PrintFramework openSession() throws RemoteException {
        service.createPrinterDiscoverySession();
        sessionOpen = true;
        AppHost.idle();
        return this;
    }

    public void startDiscovery(List<PrinterId> priorityList) throws RemoteException {
        service.startPrinterDiscovery(priorityList);
        AppHost.idle();
    }

    public void stopDiscovery() throws RemoteException {
        service.stopPrinterDiscovery();
        AppHost.idle();
    }

    public void startTracking(PrinterId printerId) throws RemoteException {
        service.startPrinterStateTracking(printerId);
        AppHost.idle();
    }

    public void stopTracking(PrinterId printerId) throws RemoteException {
        service.stopPrinterStateTracking(printerId);
        AppHost.idle();
    }

    public void closeSession() throws RemoteException {
        service.destroyPrinterDiscoverySession();
        sessionOpen = false;
        AppHost.idle();
    }

    /** Unbinds, as when the print dialog and the spooler let the service go. */
    public void close() throws RemoteException {
        if (sessionOpen) {
            closeSession();
        }
        service.setClient(null);
        AppHost.idle();
    }

    /** The first listed printer with this name, or null. */
    public PrinterInfo printer(String name) {
        synchronized (printers) {
            for (PrinterInfo info : printers.values()) {
                if (name.equals(info.getName())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The listed printer with this local id (an added printer's uuid), or null. */
    public PrinterInfo printerWithId(String localId) {
        synchronized (printers) {
            for (PrinterInfo info : printers.values()) {
                if (localId.equals(info.getId().getLocalId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Queues a job of this PDF on the printer, as the framework does once the user taps print. */
    public PrintJobInfo queue(PrinterId printerId, byte[] pdf, int pageCount, PrintAttributes attributes)
            throws RemoteException {
        PrintJobInfo info = send(printerId, pdf, pageCount, attributes);
        AppHost.idle();
        return info;
    }

    /** Hands the service a queued job without letting its main thread run yet. */
    public PrintJobInfo send(PrinterId printerId, byte[] pdf, int pageCount, PrintAttributes attributes)
            throws RemoteException {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("document.pdf");
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setPages(new PageRange[]{PageRange.ALL_PAGES});
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder("document.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build());
        jobs.put(info.getId(), info);
        jobStates.put(info.getId(), Collections.synchronizedList(new ArrayList<>()));
        documents.put(info.getId(), pdf);
        service.onPrintJobQueued(new PrintJobInfo(info));
        return info;
    }

    public void cancel(PrintJobInfo info) throws RemoteException {
        service.requestCancelPrintJob(new PrintJobInfo(jobs.get(info.getId())));
        AppHost.idle();
    }

    /** The job's last state, PrintJobInfo.STATE_QUEUED before the service moved it. */
    public int state(PrintJobInfo info) {
        return jobs.get(info.getId()).getState();
    }

    /** The service's active jobs. */
    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> infos = new ArrayList<>();
        synchronized (jobs) {
            for (PrintJobInfo info : jobs.values()) {
                if (info.getState() < PrintJobInfo.STATE_COMPLETED) {
                    infos.add(new PrintJobInfo(info));
                }
            }
        }
        return infos;
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        PrintJobInfo info = jobs.get(printJobId);
        return info == null ? null : new PrintJobInfo(info);
    }

    @Override
    public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
        PrintJobInfo info = jobs.get(printJobId);
        if (info == null) {
            return false;
        }
        info.setState(state);
        info.setStatus(error);
        jobStates.get(printJobId).add(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
        jobs.get(printJobId).setTag(tag);
        return true;
    }

    /** The spooler drops a job's document once the job has ended (cancelled, failed, completed). */
    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            if (jobs.get(printJobId).getState() < PrintJobInfo.STATE_COMPLETED) {
                out.write(documents.get(printJobId));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId printJobId, float progress) {
    }

    @Override
    public void setStatus(PrintJobId printJobId, CharSequence status) {
        jobs.get(printJobId).setStatus(status);
    }

    @Override
    public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice printers) {
        for (Object printer : printers.getList()) {
            this.printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
        }
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice printerIds) {
        for (Object printerId : printerIds.getList()) {
            printers.remove(printerId);
        }
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }
}
