package examples;

import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.calnolin.printlibrary.ShadowSSLCertificateSocketFactory;
import org.calnolin.printlibrary.TestPrinter;
import org.calnolin.printplugin.AppHost;
import org.calnolin.printplugin.PrintFramework;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: Android's print framework's part, and no more, for the print service under Robolectric. It
 * creates CalnolinPrintService, opens a discovery session, starts discovery, tracks the printer it
 * lists, queues a print job for the PDF given with -Dpdf=... and prints the printers, capabilities
 * and job states it sees. The printer is an ippeveprinter on this machine that the app has stored
 * as a printer added by address: the one at -Dprinter=host:port, else one this program starts.
 * The EULA is accepted as its screen does only with -Deula=accept; without it the service keeps
 * its gate shut (the printer is listed, nothing is tracked or printed).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintFrameworkExample {
    private static final String NAME = "Example printer";

    @Test
    public void run() throws Exception {
        String pdfPath = System.getProperty("pdf");
        if (pdfPath == null || !new File(pdfPath).isFile()) {
            throw new IllegalArgumentException("Give the PDF to print: -Dpdf=/path/to/document.pdf");
        }
        byte[] pdf = Files.readAllBytes(new File(pdfPath).toPath());
        int pages;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            pages = document.getNumberOfPages();
        }
        TestPrinter started = System.getProperty("printer") == null ? new TestPrinter() : null;
        String address = started == null ? System.getProperty("printer") : started.address();
        if (started != null) {
            ShadowSSLCertificateSocketFactory.trustedCertificates = started.keys;
            System.out.println("Started ippeveprinter \"" + started.name + "\" at " + address);
        }

        AppHost host = new AppHost();
        if ("accept".equals(System.getProperty("eula"))) {
            host.acceptEula();
        }
        // The printer as the app stores one the user added by address.
        new StoredPrinterStore(host.application).savePrinter(new PrinterRecord("", address, 2, NAME));
        host.wifiAvailable();
        host.startPrintService();
        PrintFramework framework = host.startDiscovery();
        AppHost.await("the printer listed", 30000, () -> framework.printer(NAME) != null);
        System.out.println("Printers:");
        for (PrinterInfo info : new ArrayList<>(framework.printers.values())) {
            System.out.println("  " + describe(info));
        }

        PrinterInfo printer = framework.printer(NAME);
        framework.startTracking(printer.getId());
        if (!host.app.isEulaAccepted()) {
            System.out.println("The EULA is not accepted (run with -Deula=accept): nothing is tracked or printed.");
        } else {
            AppHost.await("capabilities", 30000,
                    () -> framework.printers.get(printer.getId()).getCapabilities() != null);
            PrinterInfo tracked = framework.printers.get(printer.getId());
            PrinterCapabilitiesInfo capabilities = tracked.getCapabilities();
            System.out.println("Tracked: " + describe(tracked));
            System.out.println("Capabilities:");
            System.out.println("  media sizes: " + mediaSizes(capabilities.getMediaSizes())
                    + " (default " + capabilities.getDefaults().getMediaSize().getId() + ")");
            System.out.println("  color modes: " + modes(capabilities.getColorModes(), "monochrome", "color")
                    + ", duplex modes: " + modes(capabilities.getDuplexModes(), "none", "long edge", "short edge"));
            List<String> resolutions = new ArrayList<>();
            for (PrintAttributes.Resolution resolution : capabilities.getResolutions()) {
                resolutions.add(resolution.getId());
            }
            System.out.println("  resolutions: " + resolutions);

            // The job as the print dialog queues it, with the printer's defaults.
            PrintAttributes defaults = capabilities.getDefaults();
            PrintJobInfo job = framework.queue(printer.getId(), pdf, pages, new PrintAttributes.Builder()
                    .setMediaSize(defaults.getMediaSize()).setColorMode(defaults.getColorMode())
                    .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE).setResolution(defaults.getResolution())
                    .setMinMargins(defaults.getMinMargins()).build());
            System.out.println("Queued " + pdfPath + " (" + pages + " pages)");
            List<Integer> seen = framework.jobStates.get(job.getId());
            int[] reported = {0};
            AppHost.await("the job's end", 120000, () -> {
                synchronized (seen) {
                    for (; reported[0] < seen.size(); reported[0]++) {
                        int state = seen.get(reported[0]);
                        System.out.println("  job " + PrintJobInfo.stateToString(state)
                                + (state == PrintJobInfo.STATE_BLOCKED || state >= PrintJobInfo.STATE_FAILED
                                ? statusOf(framework, job) : ""));
                    }
                }
                return framework.state(job) >= PrintJobInfo.STATE_COMPLETED;
            });
            System.out.println("Printer after the job: " + describe(framework.printers.get(printer.getId())));
        }
        framework.stopTracking(printer.getId());
        framework.stopDiscovery();
        host.stop();
        if (started != null) {
            System.out.println("The printer kept what it printed in " + started.spool);
            started.close();
        }
    }

    private static String statusOf(PrintFramework framework, PrintJobInfo job) {
        CharSequence status = framework.jobs.get(job.getId()).getStatus(null);
        return status == null ? "" : " (" + status + ")";
    }

    private static String describe(PrinterInfo info) {
        String status = info.getStatus() == PrinterInfo.STATUS_IDLE ? "idle"
                : info.getStatus() == PrinterInfo.STATUS_BUSY ? "busy" : "unavailable";
        return "\"" + info.getName() + "\" " + info.getId().getLocalId() + ", " + status
                + (info.getDescription() == null ? "" : ", " + info.getDescription());
    }

    /** The names of the bits set in a mode mask, lowest bit first. */
    private static List<String> modes(int mask, String... names) {
        List<String> set = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if ((mask & (1 << i)) != 0) {
                set.add(names[i]);
            }
        }
        return set;
    }

    private static List<String> mediaSizes(List<PrintAttributes.MediaSize> sizes) {
        List<String> ids = new ArrayList<>();
        for (PrintAttributes.MediaSize size : sizes) {
            ids.add(size.getId());
        }
        return ids;
    }
}
