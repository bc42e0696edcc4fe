/*
 * Builds the pieces the backend tests need around CalnolinCore: the native library, an app host
 * whose Wprint binding is served by a WprintService, a bare print service that owns printer IDs,
 * and the core itself. printJob makes a framework PrintJob wired to a FrameworkClient. That client
 * serves the document bytes and records the states the core reports, while StatusRecorder logs the
 * print library's callbacks as event names. Construct one host per test and close it afterwards;
 * closing shuts the core before WprintService is destroyed.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calnolin.printplugin.AppHost;
import org.calnolin.printservice.WprintService;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts CalnolinCore as the print service does: a print service of its own, the native library
 * loaded as the application loads it, and Wprint's binding answered by a real WprintService.
 */
public final class BackendHost implements AutoCloseable {
    final AppHost appHost;
    final WprintService wprintService;
    final PrintService printService;
    final CalnolinCore core;

    BackendHost() {
        // Loaded first, ahead of the Wprint service and the core built below.
        System.loadLibrary("wfds");
        appHost = new AppHost();
        wprintService = appHost.bindWprintService().wprintService;
        // The service does nothing on its own; it is the Context given to CalnolinCore and to
        // jobs, and the source of printer IDs.
        printService = Robolectric.buildService(HostPrintService.class).create().get();
        core = new CalnolinCore(printService);
        AppHost.idle();
    }

    PrinterConnectionInfo connection(String address) {
        // The ID is made from the address string itself, so the same address gives equal IDs
        // within this service.
        PrinterId printerId = printService.generatePrinterId(address);
        // The port is parsed from the same address string, and the last two arguments are passed
        // as null.
        return new PrinterConnectionInfo(address, org.calnolin.common.PrintServiceUtil.getPort(address),
                printerId, null, null);
    }

    /**
     * A framework print job for the printer with this document; pageCount may be
     * PrintDocumentInfo.PAGE_COUNT_UNKNOWN.
     */
    PrintJob printJob(PrinterId printerId, byte[] document, int pageCount, FrameworkClient client) {
        // Delegates with this host's own print service as the Context.
        return printJob(printService, printerId, document, pageCount, client);
    }

    /** The same framework print job, handed to the given print service. */
    public static PrintJob printJob(Context printService, PrinterId printerId, byte[] document, int pageCount,
                                    FrameworkClient client) {
        // Describes a queued job of one copy covering all pages, on Letter, monochrome, one-sided,
        // at 300 dpi with no margins.
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("Backend test");
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setPages(new PageRange[]{PageRange.ALL_PAGES});
        info.setAttributes(new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                .setResolution(new PrintAttributes.Resolution("r300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build());
        // pageCount goes into the document info as given, so PAGE_COUNT_UNKNOWN reaches the core
        // unchanged.
        info.setDocumentInfo(new PrintDocumentInfo.Builder("document.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build());
        // The client is filled before the PrintJob exists, so getPrintJobInfos and
        // writePrintJobData already serve this job when the core asks.
        client.document = document;
        client.info = info;
        // PrintJob's constructor is not public, so it is called by reflection with the context,
        // info and client it takes.
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ReflectionHelpers.ClassParameter.from(Context.class, printService),
                ReflectionHelpers.ClassParameter.from(PrintJobInfo.class, info),
                ReflectionHelpers.ClassParameter.from(IPrintServiceClient.class, client));
    }

    @Override
    public void close() {
        // The core is closed and its pending work allowed to run before WprintService is
        // destroyed, so that work still finds the service.
        core.close();
        AppHost.idle();
        wprintService.onDestroy();
    }

    public static class HostPrintService extends PrintService {
        @Override
        protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
            // Returning null means this service offers no discovery session of its own.
            return null;
        }

        @Override
        protected void onRequestCancelPrintJob(PrintJob printJob) {
        }

        @Override
        protected void onPrintJobQueued(PrintJob printJob) {
        }
    }

    /**
     * The print framework's side of a job: hands out the document and records the job's states.
     */
    public static class FrameworkClient extends IPrintServiceClient.Stub {
        /**
         * Synchronized so that adds and reads from different threads do not race; iterating still
         * needs a synchronized block on the list.
         */
        public final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        byte[] document;
        PrintJobInfo info;

        /** The job handed out last. */
        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            // Holds at most one info, and is empty until printJob has filled this client.
            return info == null ? Collections.emptyList() : Collections.singletonList(info);
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            // Lookups by ID always return null, whichever job was handed out.
            return null;
        }

        @Override
        public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
            // Every state is appended, repeats included, and the error text is dropped; returning
            // true accepts every change.
            states.add(state);
            return true;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
            // Tags are accepted and not stored.
            return true;
        }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
            // The auto-close stream closes the descriptor after writing, which gives the reader
            // end of file once the document is done.
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                out.write(document);
            } catch (IOException e) {
                // A failed write comes out as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        /**
         * This callback and the ones below, covering progress, status and the printer list, are
         * ignored by this client.
         */
        @Override
        public void setProgress(PrintJobId printJobId, float progress) {
        }

        @Override
        public void setStatus(PrintJobId printJobId, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
        }

        @Override
        public void onPrintersAdded(ParceledListSlice printers) {
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice printerIds) {
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }

    /**
     * Records what the print library reports about a job.
     */
    static final class StatusRecorder implements PrintStatusListener {
        /**
         * Events are kept in arrival order; tests read the last one to see how a job ended.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so that a test thread polling for a non-null result sees the value written on
         * the reporting thread.
         */
        volatile CalnolinJobResult result;

        /**
         * True if the event was recorded at least once.
         */
        boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onQueue(JobQueuedParams params) {
            events.add("queue");
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onFail(CalnolinJobResult result) {
            this.result = result;
            events.add("fail");
        }

        @Override
        public void onCancel(CalnolinJobResult result) {
            this.result = result;
            events.add("cancel");
        }

        @Override
        public void onSuccess(CalnolinJobResult result) {
            this.result = result;
            events.add("success");
        }

        @Override
        public void onBlock(String[] reasonStrings) {
            events.add("block");
        }

        @Override
        public void onUnblock() {
            events.add("unblock");
        }

        @Override
        public void confirmPrintWithoutDuplex(ConfirmationListener listener) {
            // The listener is never answered, so a job waiting on this confirmation gets no reply
            // from the recorder.
            events.add("confirm-duplex");
        }

        @Override
        public void confirmPrintWithoutFinishing(ConfirmationListener listener) {
            events.add("confirm-finishing");
        }

        @Override
        public void onAccountingInfoMissing(boolean usernameRequired, boolean accountIdRequired,
                                            PrinterAccountingListener listener) {
            // The listener is not called back, so no accounting details are supplied.
            events.add("accounting-missing");
        }

        @Override
        public void onCertificateChange(byte[] certificate) {
            // Only the fact of a change is logged; the certificate bytes are dropped.
            events.add("certificate");
        }

        @Override
        public void onPinInfoAvailable(String pin) {
            events.add("pin");
        }

        @Override
        public void onPinInfoMissing(boolean mandated, PinPrintingListener listener) {
            events.add("pin-missing");
        }

        @Override
        public void onAccountingInfoAvailable(String accountingId, String accountingUser) {
            events.add("accounting");
        }
    }
}
