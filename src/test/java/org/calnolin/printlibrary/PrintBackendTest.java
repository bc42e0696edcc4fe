/*
 * Runs CalnolinCore against a single IPP test printer that is started once for the whole class,
 * announced over DNS-SD, with its keys handed to the SSL shadow. Each test gets a fresh
 * BackendHost. The tests ask for capabilities, status, job options and final settings. They also
 * queue PDFs built with PDFBox, cancel one, and find the printer by LAN discovery. request sends
 * Wprint intents directly and waits for the reply. Every test waits for its asynchronous answers
 * with AppHost.await and a timeout.
 */
package org.calnolin.printlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.print.PrintDocumentInfo;
import android.printservice.PrintJob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.calnolin.printplugin.AppHost;
import org.calnolin.printplugin.DnsSdResponder;
import org.calnolin.printservice.Wprint;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The print backend's jobs through CalnolinCore, as the print service uses it, against a real IPP
 * printer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintBackendTest {
    private static TestPrinter printer;
    /** The printer's own DNS-SD answers, which the discovery tests find it by. */
    private static DnsSdResponder announcement;
    private BackendHost host;

    @BeforeClass
    public static void startPrinter() throws Exception {
        // One printer serves all tests, so whatever it keeps, such as its list of printed files,
        // carries across tests.
        printer = new TestPrinter();
        announcement = new DnsSdResponder(printer);
        // Hands the printer's keys to the SSL socket shadow before any test connects.
        ShadowSSLCertificateSocketFactory.trustedCertificates = printer.keys;
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        // The announcement is closed before the printer it describes.
        announcement.close();
        printer.close();
    }

    @Before
    public void setUp() {
        // A new host for each test, so the core, the print service and the Wprint binding start
        // fresh.
        host = new BackendHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A PDF of this many Letter pages. */
    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The pages are blank; the tests need only a valid PDF with a known page count, for
            // example pdf(2) for a two-page job.
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.LETTER));
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The reply to one request sent through Wprint, as a client of the service sends it.
     */
    private Intent request(Intent intent) throws InterruptedException {
        // Set on the listener's thread and read on the test thread, so it is held atomically.
        AtomicReference<Intent> reply = new AtomicReference<>();
        // A new Wprint for each request, closed once the reply is in.
        Wprint wprint = new Wprint(host.printService);
        wprint.sendRequest(intent, new Wprint.OnResponseListener() {
            @Override
            public boolean onResponse(Intent response) {
                reply.set(response);
                return true;
            }

            @Override
            public void onFailure(Intent response) {
                // A failure that carries no intent still sets a reply, with action no-service, so
                // the wait ends and an assertion on the action shows what happened.
                reply.set(response == null ? new Intent("no-service") : response);
            }
        });
        // The intent's action names the wait for its timeout message; the wait lasts at most 20
        // seconds.
        AppHost.await(intent.getAction(), 20000, () -> reply.get() != null);
        wprint.close();
        return reply.get();
    }

    private static final class InfoListener implements CalnolinDiscovery.PrinterInfoListener {
        /**
         * Volatile because these fields are set on a callback thread and polled by the test's
         * wait.
         */
        volatile CalnolinPrinterInfo info;
        volatile boolean unavailable;

        @Override
        public void onPrinterInfoAvailable(CalnolinPrinterInfo calnolinPrinterInfo, CalnolinJobOptions options) {
            info = calnolinPrinterInfo;
        }

        @Override
        public void onPrinterInfoUnavailable() {
            unavailable = true;
        }
    }

    @Test
    public void capabilitiesAndJobParametersComeBackAsThePrinterStatesThem() throws Exception {
        InfoListener listener = new InfoListener();
        host.core.requestPrinterInfo(host.connection(printer.address()), listener);
        // Either outcome ends the wait, so a failed lookup is reported by assertNotNull below
        // rather than by a timeout.
        AppHost.await("capabilities", 20000, () -> listener.info != null || listener.unavailable);

        CalnolinPrinterInfo info = listener.info;
        assertNotNull(info);
        assertEquals(printer.name, info.getName());
        assertEquals("Lab", info.getLocation());
        assertTrue(info.isSupported());
        assertTrue(info.isDuplexsupported());
        assertTrue(info.getMimeTypes().contains("application/pdf"));

        // Asks for final settings through Wprint, keyed by the same address as the capabilities
        // just fetched, with two-sided long edge requested.
        Intent params = request(new Intent("org.androidprinting.intent.ACTION_GET_FINAL_PRINT_SETTINGS")
                .putExtra("printer-address", printer.address())
                .putExtra("capabilities-cache-key", printer.address())
                .putExtra("sides", "two-sided-long-edge"));
        assertEquals("org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS", params.getAction());
        // The printer's default media, 8.5 x 11 in with its 1/4 in margins, rendered at 300 dpi.
        assertEquals("na_letter_8.5x11in", params.getStringExtra("media-size-name"));
        assertEquals("two-sided-long-edge", params.getStringExtra("sides"));
        assertEquals(8.5f, params.getFloatExtra("page-width", 0), 0.01f);
        // 8.5 in less two 1/4 in margins is 8.0 in, and 8.0 in at 300 dpi is 2400 pixels.
        assertEquals(2400, params.getIntExtra("printable-pixel-width", 0));
    }

    private CalnolinPrintJob queue(byte[] document, int pageCount, BackendHost.StatusRecorder recorder) {
        BackendHost.FrameworkClient client = new BackendHost.FrameworkClient();
        PrinterConnectionInfo connection = host.connection(printer.address());
        // The client serves the document bytes when the core asks for the job's data, and records
        // each state the core sets.
        PrintJob printJob = host.printJob(connection.getPrinterId(), document, pageCount, client);
        CalnolinPrintJob job = new CalnolinPrintJob(host.core, printJob, connection, recorder);
        host.core.queuePrintJob(job);
        return job;
    }

    @Test
    public void aPdfSentIsReceivedByThePrinter() throws Exception {
        // Counted before queuing because the printer is shared and may already hold files from
        // earlier tests.
        int printedBefore = printer.printed().length;
        BackendHost.StatusRecorder recorder = new BackendHost.StatusRecorder();
        queue(pdf(2), 2, recorder);
        AppHost.await("job end", 60000, () -> recorder.result != null);

        // The events list is the failure message, so a wrong ending shows the whole sequence.
        assertEquals(recorder.events.toString(), "success", recorder.events.get(recorder.events.size() - 1));
        // The job went over TLS, which relies on the keys set in startPrinter.
        assertEquals("ipps", recorder.result.getUriScheme());
        assertEquals(printedBefore + 1, printer.printed().length);
    }

    @Test
    public void aCancelEndsTheJobAsCancelled() throws Exception {
        BackendHost.StatusRecorder recorder = new BackendHost.StatusRecorder();
        CalnolinPrintJob job = queue(pdf(1), 1, recorder);
        // Cancels only once the job has started and reached at least SUBMITTED, so the cancel acts
        // on a submitted job rather than a queued one.
        AppHost.await("job start", 30000, () -> recorder.has("start") && job.state >= CalnolinPrintJob.STATE_SUBMITTED);
        host.core.cancelPrintJob(job.printJob);
        AppHost.await("job end", 30000, () -> recorder.result != null);

        assertTrue(recorder.events.toString(), recorder.has("cancel"));
        assertEquals("job-cancelled", recorder.result.getFailureReason());
    }

    @Test
    public void aFileThatIsNoPdfFailsTheJob() throws Exception {
        BackendHost.StatusRecorder recorder = new BackendHost.StatusRecorder();
        // Page count unknown, as when the app states none, and the bytes are not a PDF at all.
        queue("no PDF here".getBytes(StandardCharsets.UTF_8), PrintDocumentInfo.PAGE_COUNT_UNKNOWN, recorder);
        AppHost.await("job end", 30000, () -> recorder.result != null);

        assertTrue(recorder.events.toString(), recorder.has("fail"));
        assertEquals("failed-invalid-pdf-file", recorder.result.getFailureReason());
    }

    private void requestCapabilities(String address, InfoListener listener) throws InterruptedException {
        host.core.requestPrinterInfo(host.connection(address), listener);
        AppHost.await("capabilities", 30000, () -> listener.info != null || listener.unavailable);
    }

    @Test
    public void anAddressNothingAnswersOnHasNoCapabilities() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket right away leaves a port
        // that nothing listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        InfoListener listener = new InfoListener();
        requestCapabilities("127.0.0.1:" + closedPort, listener);

        assertTrue(listener.unavailable);
        assertNull(listener.info);
    }

    @Test
    public void printerStatusIsMonitoredUntilStoppedAndAnsweredOnRequest() throws Exception {
        // As the printer info screen does: its capabilities first, then its status.
        requestCapabilities(printer.address(), new InfoListener());
        // Synchronized because the listener adds to it from another thread while the wait polls
        // its size.
        List<String> statuses = java.util.Collections.synchronizedList(new ArrayList<>());
        CalnolinCore.PrinterStatusTracker tracker = host.core.startPrinterStatusTracker(
                host.connection(printer.address()), "tester", new CalnolinCore.PrinterStatusListener() {
                    @Override
                    public void onPrinterStatusAvailable(String status, List<String> blockedReasons) {
                        statuses.add(status);
                    }

                    @Override
                    public void onPrinterStatusUnavailable() {
                        statuses.add("unavailable");
                    }
                });
        // The printer is polled again and again while it is watched.
        AppHost.await("two statuses", 20000, () -> statuses.size() >= 2);
        // The idle test printer reports print-state-idle on each poll.
        assertEquals("print-state-idle", statuses.get(0));
        assertEquals("print-state-idle", statuses.get(1));

        // The monitor goes away some time after stop, so the map is polled under the job handler's
        // own lock until it is empty.
        tracker.stop();
        java.util.Map<String, ?> monitors = host.wprintService.getJobHandler().getPrinterStatusMonitoryMap();
        AppHost.await("monitor stop", 20000, () -> {
            synchronized (host.wprintService.getJobHandler().getPrinterStatusMonitorSyncObject()) {
                return monitors.isEmpty();
            }
        });

        // A status asked for on demand, after monitoring has ended, still gets an answer.
        Intent status = request(new Intent("org.androidprinting.intent.ACTION_GET_PRINTER_STATUS")
                .putExtra("printer-address", printer.address())
                .putExtra("capabilities-cache-key", printer.address()));
        assertEquals("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS", status.getAction());
        assertEquals("print-state-idle", status.getStringExtra("printer-status"));
    }

    @Test
    public void lanDiscoveryFindsThePrinterItsAnnouncementNames() throws Exception {
        CalnolinDiscovery discovery = new CalnolinDiscovery(host.core);
        discovery.startDiscovery(new ArrayList<>(), null, null);
        // Wi-Fi is reported only after discovery has started; the wait then looks for the printer
        // by the name its announcement carries.
        host.appHost.wifiAvailable();
        AppHost.await("discovered printer", 30000, () -> {
            // The discovered list is static on CalnolinDiscovery and is read again on each poll.
            for (int i = 0; i < CalnolinDiscovery.getDiscoveredPrinters().getCount(); i++) {
                if (printer.name.equals(CalnolinDiscovery.getDiscoveredPrinters().getItem(i).getName())) {
                    return true;
                }
            }
            return false;
        });
        // Discovery is stopped and then released once the printer is found.
        discovery.stopDiscovery();
        discovery.release();
    }

    @Test
    public void printerSuppliedMediaStringsReachTheJobOptions() throws Exception {
        BackendHost.FrameworkClient client = new BackendHost.FrameworkClient();
        PrinterConnectionInfo connection = host.connection(printer.address());
        PrintJob printJob = host.printJob(connection.getPrinterId(), pdf(1), 1, client);
        AtomicReference<CalnolinJobOptions> options = new AtomicReference<>();
        // options::set stores the first callback, which only ends the first wait; the second wait
        // polls that same object until its media strings appear.
        host.core.getJobOptions(printJob.getInfo(), printJob.getDocument().getInfo(), connection, options::set);
        AppHost.await("job options", 30000, () -> options.get() != null);
        // The printer names its media types in the strings it serves at its printer-strings-uri.
        AppHost.await("media strings", 30000,
                () -> "Plain Paper".equals(options.get().getAdvancedMediaTypeMap().get("media-type.stationery")));
        // Size names come from the same printer strings, keyed as media. followed by the size
        // name.
        assertEquals("US Letter", options.get().advancedMediaSizeMap.get("media.na_letter_8.5x11in"));
    }
}
