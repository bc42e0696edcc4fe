/*
 * Drives the print service end to end under Robolectric, the way Android's print framework and
 * print dialog would, against IPP printers started on this machine. Each test builds a fresh
 * AppHost, opens a discovery session through PrintFramework, lists stored or discovered printers,
 * tracks them for capabilities and queues PDF jobs. It then polls the job states, notifications
 * and toasts the service produces. One shared two-sided printer lives for the whole class, while
 * tests needing other printer behaviour start and close their own TestPrinter. The service and
 * framework fields are only set once openDialog has run, directly or through added, so queue,
 * tracked and status must come after it.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.Credentials;
import org.calnolin.printlibrary.PrintBackendTest;
import org.calnolin.printlibrary.ShadowSSLCertificateSocketFactory;
import org.calnolin.printlibrary.TestPrinter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The print service as Android's print framework drives it (PrintFramework), printing to real IPP
 * printers on this machine (ippeveprinter).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    /**
     * Formats handed to every TestPrinter through "-f", so the printers accept both the PDF the
     * dialog sends and PWG raster.
     */
    private static final String PDF = "application/pdf,image/pwg-raster";
    /** Two-sided, prints each job at once. */
    private static TestPrinter printer;
    /**
     * Replaced in setUp, so no application state, stored printers or preferences carry from one
     * test to the next.
     */
    private AppHost host;
    /**
     * Null until openDialog or startPrintService runs; added() uses that null to decide whether a
     * dialog still has to be opened.
     */
    private CalnolinPrintService service;
    private PrintFramework framework;

    /**
     * Started once for the class because starting an IPP printer is slow; tests that count its
     * printed jobs therefore take a baseline first.
     */
    @BeforeClass
    public static void startPrinter() throws Exception {
        // These flags give the duplex support and immediate job completion the field's Javadoc
        // describes; the capability and completion assertions rely on them.
        printer = new TestPrinter("-2", "-f", PDF, "-c", "/bin/true");
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void setUp() {
        // Reset before each test because the certificate tests point the shadow at a restarted
        // printer's keys, and a stale value would break TLS to the shared printer.
        ShadowSSLCertificateSocketFactory.trustedCertificates = printer.keys;
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Attributes the dialog sends for one job; only duplex varies between tests, and monochrome
     * matches the only colour mode the test printers report.
     */
    private static PrintAttributes letter(int duplexMode) {
        return new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setDuplexMode(duplexMode)
                .setResolution(new PrintAttributes.Resolution("resolution-300-dpi", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    /** The job the print dialog queues for a PDF of this many Letter pages. */
    private PrintJobInfo queue(PrinterId printerId, int pages, int duplexMode) throws Exception {
        // The page count goes both into the generated PDF and into the job info, so the two always
        // agree.
        return framework.queue(printerId, PrintBackendTest.pdf(pages), pages, letter(duplexMode));
    }


    /** The service running, a discovery session open and started, as the print dialog does. */
    private void openDialog() throws Exception {
        // Wi-Fi must be reported before the service starts, or network discovery would have no
        // connection to search on.
        host.wifiAvailable();
        service = host.startPrintService();
        framework = host.startDiscovery();
    }

    /** A printer the user added by address, listed by the session under its name. */
    private PrinterInfo added(TestPrinter testPrinter, String name) throws Exception {
        // The record holds the printer's address, not its uuid; the session resolves that address
        // to the printer's own id, as the first test asserts.
        new StoredPrinterStore(host.application).savePrinter(new PrinterRecord("", testPrinter.address(), 2, name));
        // Opens the dialog only once per test, so a later added() call reuses the running session
        // and sees the newly saved printer there.
        if (service == null) {
            openDialog();
        }
        // Printers appear asynchronously, so the name is polled for up to 20 s rather than checked
        // once.
        AppHost.await(name + " listed", 20000, () -> framework.printer(name) != null);
        return framework.printer(name);
    }

    private PrinterInfo tracked(PrinterInfo info) throws Exception {
        // Capabilities are only fetched once the framework tracks the printer, and they arrive
        // later than the call returns.
        framework.startTracking(info.getId());
        AppHost.await("capabilities", 20000, () -> framework.printers.get(info.getId()).getCapabilities() != null);
        // The argument was captured before tracking, so the current entry, now with capabilities,
        // is read back from the framework.
        return framework.printers.get(info.getId());
    }

    /** The status text the service gave the framework job with its last state. */
    private String status(PrintJobInfo job) {
        // String.valueOf turns a missing status into the text "null", so a comparison then fails
        // its assertion instead of throwing.
        return String.valueOf(framework.jobs.get(job.getId()).getStatus(null));
    }

    private void awaitState(PrintJobInfo job, int state) throws InterruptedException {
        // Allows 30 s, longer than other waits, because a job's state only changes after the
        // printer has processed it.
        AppHost.await("job state " + state, 30000, () -> framework.state(job) == state);
    }

    private Notification notification(int id) {
        // Returns null when no notification with this id is posted or it has been cancelled, which
        // the assertNull checks rely on.
        return shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private void awaitNotification(int id, String title) throws InterruptedException {
        // The title is matched too because id 1003 is reused for the duplex, PIN, accounting and
        // policy prompts.
        AppHost.await("notification " + title, 20000, () -> notification(id) != null
                && title.equals(String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    private String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The job has reached the printer: the print library reported it running. */
    private void awaitPrinting(PrintJobInfo job) throws InterruptedException {
        // The wait needs exactly two STARTED entries: one is not yet the report described above,
        // and a third would never match and would time out.
        AppHost.await("job printing", 20000,
                () -> Collections.frequency(framework.jobStates.get(job.getId()), PrintJobInfo.STATE_STARTED) == 2);
    }

    /** The system hands a tapped notification action to the print service as a command. */
    private void command(Notification.Action action) {
        // Replays the intent saved in the action's PendingIntent as a service start command, then
        // drains the main looper so the command is handled before the next assertion.
        host.printServiceController.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 1);
        AppHost.idle();
    }

    @Test
    public void discoveryListsAddedPrintersAndTrackingReportsCapabilitiesAndState() throws Exception {
        // Accepted first, otherwise listed printers carry the EULA notice as their description, as
        // the EULA test shows.
        host.acceptEula();
        PrinterRecord cloud = new PrinterRecord("urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b10",
                "urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b10", 5, "Cloud printer");
        // The stored location becomes the listed printer's description, asserted below.
        cloud.extras.put("extra_location", "Floor 2");
        new StoredPrinterStore(host.application).savePrinter(cloud);
        PrinterRecord annex = new PrinterRecord("urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b12",
                "urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b12", 5, "Annex printer");
        annex.extras.put("extra_location", "Building 2, floor 1");
        new StoredPrinterStore(host.application).savePrinter(annex);

        PrinterInfo lab = added(printer, "Lab printer");
        assertEquals("Floor 2", framework.printer("Cloud printer").getDescription());
        assertEquals("Building 2, floor 1", framework.printer("Annex printer").getDescription());
        // The stored address is resolved to the printer's own uuid.
        assertTrue(lab.getId().getLocalId().startsWith("urn:uuid:"));
        // A printer added by address shows that address as its description.
        assertEquals(printer.address(), lab.getDescription());
        assertNotNull(lab.getInfoIntent());

        PrinterInfo info = tracked(lab);
        PrinterCapabilitiesInfo capabilities = info.getCapabilities();
        assertEquals(PrinterInfo.STATUS_IDLE, info.getStatus());
        assertTrue(capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.NA_LETTER));
        assertTrue(capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.ISO_A4));
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        // All three duplex modes come from the shared printer's two-sided flag.
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE
                | PrintAttributes.DUPLEX_MODE_SHORT_EDGE, capabilities.getDuplexModes());
        // Resolutions are compared by position, so the order 300 then 600 is part of what is
        // checked.
        assertEquals(Arrays.asList(300, 600), Arrays.asList(capabilities.getResolutions().get(0).getHorizontalDpi(),
                capabilities.getResolutions().get(1).getHorizontalDpi()));
        framework.stopTracking(lab.getId());
        framework.stopDiscovery();
    }

    @Test
    public void aQueuedJobIsPrintedAndTheFrameworkJobCompletes() throws Exception {
        host.acceptEula();
        // Clears the singleton so the opt-in below is saved on an instance built for this test's
        // application.
        Analytics.instance = null;
        Analytics.getInstance(host.application).saveOptIn(true);
        Analytics.getInstance(host.application).setCollectionEnabled(null, false);
        // Baseline taken because the shared printer keeps every job printed by earlier tests.
        int printed = printer.printed().length;
        PrinterInfo info = added(printer, "Lab printer");

        PrintJobInfo job = queue(info.getId(), 2, PrintAttributes.DUPLEX_MODE_LONG_EDGE);
        awaitState(job, PrintJobInfo.STATE_COMPLETED);
        assertTrue(framework.jobStates.get(job.getId()).contains(PrintJobInfo.STATE_STARTED));
        assertEquals(printed + 1, printer.printed().length);
        ArrayList<String> events = new ArrayList<>();
        // Each logged analytics message is split on spaces and its second word kept as the event
        // name; a message with no space would throw here.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg.split(" ")[1]);
        }
        // containsAll ignores order and any extra events logged.
        assertTrue(events.containsAll(Arrays.asList("job_info", "job_attempt", "job_success", "job_completed")));
    }

    @Test
    public void aJobCancelledBeforeItStartsIsCancelledAndNotPrinted() throws Exception {
        host.acceptEula();
        PrinterInfo info = added(printer, "Lab printer");
        // The service has printed a job before.
        awaitState(queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE), PrintJobInfo.STATE_COMPLETED);
        // Baseline taken after the first job so only the cancelled job could change the count.
        int printed = printer.printed().length;

        // The user cancels as soon as the job is queued.
        PrintJobInfo job = framework.send(info.getId(), PrintBackendTest.pdf(1), 1,
                letter(PrintAttributes.DUPLEX_MODE_NONE));
        // Cancelled with no wait after send, before the service can start the job.
        framework.cancel(job);
        assertEquals(PrintJobInfo.STATE_CANCELED, framework.state(job));
        // Waits until the service has taken this job as its current one and its core no longer
        // holds a print job for it, so the service has fully finished with it before the final
        // checks.
        AppHost.await("job ended", 20000, () -> service.currentJob.printJob.getId().equals(job.getId())
                && service.core.getCalnolinPrintJob(job.getId().toString()) == null);
        assertEquals(PrintJobInfo.STATE_CANCELED, framework.state(job));
        assertEquals(printed, printer.printed().length);
    }

    @Test
    public void aJobCancelledWhilePrintingIsCancelledOnThePrinter() throws Exception {
        host.acceptEula();
        // Started without "-c /bin/true", so jobs stay printing long enough to be cancelled
        // mid-print.
        try (TestPrinter slow = new TestPrinter("-f", PDF)) {
            PrinterInfo info = added(slow, "Slow printer");
            PrintJobInfo job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            // Cancelling only after printing starts makes the cancel go to the printer rather than
            // only ending the queued job.
            awaitPrinting(job);
            framework.cancel(job);
            awaitState(job, PrintJobInfo.STATE_CANCELED);
        }
    }

    @Test
    public void aPrinterGoneDuringAJobFailsTheJobAndIsShownUnavailable() throws Exception {
        host.acceptEula();
        PrintJobInfo job;
        PrinterInfo info;
        try (TestPrinter slow = new TestPrinter("-f", PDF)) {
            // Tracked so that the printer's later status change is reported to the framework and
            // can be awaited.
            info = tracked(added(slow, "Slow printer"));
            job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitPrinting(job);
        }
        awaitState(job, PrintJobInfo.STATE_FAILED);
        assertEquals(service.getString(R.string.calnolin_fail_reason_offline), status(job));
        AppHost.await("printer unavailable", 20000,
                () -> framework.printers.get(info.getId()).getStatus() == PrinterInfo.STATUS_UNAVAILABLE);
    }

    @Test
    public void aJobForAPrinterTheServiceCannotReachFails() throws Exception {
        host.acceptEula();
        openDialog();
        // A printer found on the network before, which discovery does not find again in 20 s.
        PrinterId lost = service.generatePrinterId("urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b12");
        PrintJobInfo lostJob = queue(lost, 1, PrintAttributes.DUPLEX_MODE_NONE);
        // The job is not failed at once: the service first waits for discovery to find the
        // printer.
        assertEquals(PrintJobInfo.STATE_QUEUED, framework.state(lostJob));
        // Advances the main looper's clock by 20 s so that wait expires without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        awaitState(lostJob, PrintJobInfo.STATE_FAILED);
        assertEquals(service.getString(R.string.calnolin_fail_reason_offline), status(lostJob));

        // A Wi-Fi Direct printer the device is not connected to.
        PrintJobInfo directJob = queue(service.generatePrinterId("02:11:22:33:44:55"), 1,
                PrintAttributes.DUPLEX_MODE_NONE);
        awaitState(directJob, PrintJobInfo.STATE_FAILED);
        assertEquals(service.getString(R.string.calnolin_fail_reason_wifi_direct_connection_lost),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNetworkPrinterWhoseFirstAnswerLacksItsTxtRecordIsListedFromTheFullAnswer() throws Exception {
        host.acceptEula();
        // Its IPP service does not answer yet, so only its announcement can list it.
        int port;
        // Port 0 picks a free port and closing the socket at once leaves nothing listening on it,
        // so the IPP service does not answer.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Keeps only the host part of the printer's "host:port" network address.
        InetAddress address = InetAddress.getByName(printer.networkAddress().split(":")[0]);
        // Announces the printer by DNS-SD at that address and the closed port; closing the
        // responder ends the announcement.
        try (DnsSdResponder responder = new DnsSdResponder("Network printer", address, port)) {
            openDialog();
            // Android tells the discovery, now listening, that the device is on Wi-Fi.
            host.wifiAvailable();
            AppHost.await("Network printer listed", 20000, () -> framework.printer("Network printer") != null);
        }
    }

    @Test
    public void withoutTheEulaDiscoveryAsksForItAndTrackingWaitsUntilItIsAccepted() throws Exception {
        // No EULA accepted here, so listing still works but shows the EULA notice as the
        // description.
        PrinterInfo info = added(printer, "Lab printer");
        assertEquals(service.getString(R.string.eula_required_printer_description), info.getDescription());
        // Notification 1001 is the EULA prompt posted by discovery.
        assertNotNull(notification(1001));

        framework.startTracking(info.getId());
        // Tracking stays without capabilities while the EULA is pending.
        assertNull(framework.printers.get(info.getId()).getCapabilities());

        // The EULA screen records the acceptance and says it has finished.
        host.acceptEula();
        // Sent through LocalBroadcastManager, so only receivers registered in this application see
        // it.
        LocalBroadcastManager.getInstance(host.application)
                .sendBroadcast(new Intent("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED"));
        AppHost.await("capabilities", 20000, () -> framework.printers.get(info.getId()).getCapabilities() != null);
    }

    @Test
    public void wifiDirectPrintersAreListedOnceNearbyWifiAccessIsGrantedThenConnectedAndPrintedTo() throws Exception {
        host.acceptEula();
        // Set before the dialog opens so discovery sees Wi-Fi Direct as available and asks for the
        // nearby Wi-Fi access with notification 1009.
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        openDialog();
        assertNotNull(notification(1009));

        // The user grants the access on the screen the notification opens.
        shadowOf(host.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        LocalBroadcastManager.getInstance(host.application)
                .sendBroadcast(new Intent("org.calnolin.printplugin.ACCESS_NEARBY_WIFI"));
        // Drains the main looper so the service handles the broadcast and starts Wi-Fi Direct
        // discovery before peers are reported.
        AppHost.idle();

        // Wi-Fi Direct reports its peers: a printer and a phone.
        WifiP2pDevice peerPrinter = new WifiP2pDevice();
        peerPrinter.deviceAddress = "02:11:22:33:44:55";
        peerPrinter.deviceName = "Direct printer";
        // The two peers differ in primaryDeviceType; only the one with this value is listed, as
        // the assertions below check.
        peerPrinter.primaryDeviceType = "3-0050F204-1";
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceAddress = "02:11:22:33:44:66";
        phone.deviceName = "Phone";
        phone.primaryDeviceType = "10-0050F204-5";
        host.application.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                        new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peerPrinter, phone)))));
        AppHost.await("Wi-Fi Direct printer", 5000, () -> framework.printer("Direct printer") != null);
        // A Wi-Fi Direct printer's local id is its device address.
        assertEquals("02:11:22:33:44:55", framework.printer("Direct printer").getId().getLocalId());
        assertNull(framework.printer("Phone"));

        // The print dialog tracks the printer: the device joins the group the printer owns and
        // finds it there; then the job goes to it.
        try (TestPrinter direct = new TestPrinter("-f", PDF, "-c", "/bin/true");
             DnsSdResponder responder = new DnsSdResponder("Direct printer", InetAddress.getLoopbackAddress(), direct.port)) {
            // Tracking is what makes the service connect to the printer's group.
            PrinterInfo info = tracked(framework.printer("Direct printer"));
            // The connected notification opens the print settings when tapped.
            AppHost.await("connected notification", 20000, () -> notification(1005) != null);
            assertEquals(ActivityAndroidPrintSettings.class.getName(),
                    shadowOf(notification(1005).contentIntent).getSavedIntent().getComponent().getClassName());
            awaitState(queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE), PrintJobInfo.STATE_COMPLETED);
            assertEquals(1, direct.printed().length);
        }
    }

    @Test
    public void bleBeaconsAreListedAsUnavailablePrinters() throws Exception {
        host.acceptEula();
        // Wi-Fi Direct is turned off and BLE on; the adapter, permissions and location below are
        // all set so the service starts a BLE scan when the dialog opens.
        PrintServiceUtils.setP2pEnabled(host.application, false);
        PrintServiceUtils.setBleEnabled(host.application, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(host.application.getSystemService(LocationManager.class)).setLocationEnabled(true);
        openDialog();

        // A printer's beacon: flags, the advertisement with company id fff8 (ipp, 127.0.0.1, port
        // 631), then the scan response with the printer's uuid.
        String advertisement = "020106" + "1aff" + "fff8" + "01" + "01" + "01"
                + "7f000001" + "000000000000000000000000" + "0277" + "0000" + "c5";
        String response = "29ff" + "fff8" + "0b6c4c9e4f0e4f4f9c551f3d8e2a7b10" + "06" + "31"
                + "0000000000000000";
        // The adapter is taken from the host's wprintService, whose scanner holds the scan
        // callbacks registered by the service.
        BluetoothAdapter adapter = host.wprintService.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("Beacon printer");
        // The advertisement and scan response are concatenated and parsed as one scan record, with
        // an RSSI of -60 and a timestamp of 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(hex(advertisement + response)), -60, 0);
        // Each callback registered with the shadow scanner gets the result, as a real scan would
        // deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        AppHost.await("BLE printer", 5000, () -> framework.printer("BLE - Beacon printer") != null);
        PrinterInfo beacon = framework.printer("BLE - Beacon printer");
        // A beacon printer is listed but unavailable, since it is only known from its
        // advertisement.
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, beacon.getStatus());
        assertTrue(beacon.getDescription().startsWith("bluetooth|AA:BB:CC:DD:EE:01|"));

        // A scan response whose length byte (1d, 29) is not a decimal number.
        BluetoothDevice second = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(second).setName("Second printer");
        ScanResult secondResult = new ScanResult(second, ScanRecord.parseFromBytes(hex(advertisement
                + "1dff" + "fff8" + "0b6c4c9e4f0e4f4f9c551f3d8e2a7b13" + "06" + "31" + "0000000000000000")), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, secondResult);
        }
        // Listing this one shows the unusual length byte does not stop the printer being listed.
        AppHost.await("second BLE printer", 5000, () -> framework.printer("BLE - Second printer") != null);
    }

    /**
     * Turns a hex string into bytes two characters at a time; an odd final character is dropped
     * because the length is halved with integer division.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parsed as an int and cast to byte, so "ff" gives 255 and then -1; a non-hex
            // character throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The managed configuration the administrator sets: PIN printing required. */
    private void requirePinPrinting() {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("PinPrinting", true);
        // The service reads managed configuration through RestrictionsManager, so the shadow's
        // restrictions act as the administrator's settings.
        shadowOf(host.application.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
    }

    @Test
    public void optedOutAndRestrictedPrintersAreListedUnavailable() throws Exception {
        host.acceptEula();
        // The administrator requires PIN printing, which the printer cannot do.
        requirePinPrinting();
        PrinterRecord optedOut = new PrinterRecord("urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b11",
                "urn:uuid:0b6c4c9e-4f0e-4f4f-9c55-1f3d8e2a7b11", 5, "Opted-out printer");
        new StoredPrinterStore(host.application).savePrinter(optedOut);
        // Stored first so it is listed, then opted out by its uuid, which lists it unavailable
        // without any tracking.
        PrintServiceUtils.addOptedOutPrinter(host.application, optedOut.uuid);

        PrinterInfo lab = added(printer, "Lab printer");
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, framework.printer("Opted-out printer").getStatus());
        framework.startTracking(lab.getId());
        // The PIN restriction is only checked against the printer once it is tracked, after which
        // it is shown unavailable and the reason is toasted.
        AppHost.await("restricted printer", 20000,
                () -> framework.printers.get(lab.getId()).getStatus() == PrinterInfo.STATUS_UNAVAILABLE);
        assertEquals(service.getString(R.string.calnolin_restriction_pin_printing_unsupported),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultJobOptionsFollowThePreferencesAndTheManagedRestrictions() throws Exception {
        // Only the service is started: default job options come from its core and need neither a
        // dialog nor the EULA.
        service = host.startPrintService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.application);
        // The second entry of each preference value array is chosen; as asserted below, these give
        // monochrome and long-edge duplex.
        String[] colors = service.getResources().getStringArray(R.array.calnolin_colorPrefsValues);
        String[] duplex = service.getResources().getStringArray(R.array.calnolin_duplexPrefsValues);
        preferences.edit().putString(service.getString(R.string.calnolin_preference_key__color), colors[1])
                .putString(service.getString(R.string.calnolin_preference_key__duplex), duplex[1]).apply();
        // Drains the looper so the service's preference handling runs before the defaults are
        // read.
        AppHost.idle();
        CalnolinJobOptions options = service.core.getDefaultJobOptions();
        assertEquals(Boolean.FALSE, options.getColor().getValidSelection());
        assertEquals((Object) PrintAttributes.DUPLEX_MODE_LONG_EDGE, options.getDuplex().getValidSelection());

        Bundle restrictions = new Bundle();
        restrictions.putBoolean("Color", true);
        restrictions.putStringArray("MediaSize", new String[]{"iso_a4_210x297mm"});
        shadowOf(host.application.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        // This broadcast makes the service read the restrictions again; without it the new Bundle
        // would not take effect.
        host.application.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        AppHost.idle();
        options = service.core.getDefaultJobOptions();
        // With the Color restriction set to true, monochrome is the only colour choice left.
        assertEquals(Collections.singletonList(Boolean.FALSE), options.getColor().getAvailable());
        // A media size named in the MediaSize restriction is removed from the sizes offered.
        assertFalse(options.getMediaSize().getAvailable().contains("iso_a4_210x297mm"));
    }

    @Test
    public void aPrinterThatCannotPrintTwoSidedAsksToPrintAnywayAndPrintsOneSided() throws Exception {
        host.acceptEula();
        // Started without "-2", so it cannot print the two-sided job queued below.
        try (TestPrinter simplex = new TestPrinter("-f", PDF, "-c", "/bin/true")) {
            PrinterInfo info = added(simplex, "Simplex printer");
            PrintJobInfo job = queue(info.getId(), 2, PrintAttributes.DUPLEX_MODE_LONG_EDGE);
            awaitNotification(1003, service.getString(R.string.calnolin_confirmation_duplex_notification_title));
            assertEquals(PrintJobInfo.STATE_BLOCKED, framework.state(job));

            // Tapping the notification confirms printing anyway; the job then completes and the
            // prompt is removed.
            notification(1003).contentIntent.send();
            awaitState(job, PrintJobInfo.STATE_COMPLETED);
            assertEquals(1, simplex.printed().length);
            assertNull(notification(1003));
        }
    }

    @Test
    public void aPinAndAccountingInformationThePrinterRequiresAreAskedFor() throws Exception {
        host.acceptEula();
        // The IPP attributes make a job password and accounting information supported and
        // mandatory; the service asks for the PIN first and the accounting values after it.
        try (TestPrinter office = TestPrinter.withAttributes("ATTR integer job-password-supported 4",
                "ATTR boolean job-account-id-supported true",
                "ATTR keyword printer-mandatory-job-attributes job-password,job-account-id,job-accounting-user-id")) {
            PrinterInfo info = added(office, "Office printer");
            PrintJobInfo job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitNotification(1003, service.getString(R.string.pin_printing_notification_title, "document.pdf"));
            assertEquals(PrintJobInfo.STATE_BLOCKED, framework.state(job));

            // The print settings screen the notification opens hands over what the user typed.
            service.pinPrintingListener.onPinInfo("1234");
            AppHost.idle();
            awaitNotification(1003, service.getString(R.string.calnolin_missing_accounting, "Office printer"));
            // Account id and user name, the last missing values, after which the job goes to the
            // printer.
            service.accountingListener.onAccountInfo("42", "alice");
            awaitState(job, PrintJobInfo.STATE_COMPLETED);
            assertEquals(1, office.printed().length);
        }
    }

    @Test
    public void aJobHeldForThePinTheAdministratorRequiresIsCancelledThere() throws Exception {
        host.acceptEula();
        requirePinPrinting();
        PrinterInfo info = added(printer, "Lab printer");
        PrintJobInfo job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
        awaitNotification(1003, service.getString(R.string.pin_printing_notification_title, "document.pdf"));
        // The job's status shows it is waiting for the PIN the administrator requires.
        assertEquals(service.getString(R.string.calnolin_printer_state__waiting_for_pin), status(job));

        framework.cancel(job);
        assertEquals(PrintJobInfo.STATE_CANCELED, framework.state(job));
        // Cancelling the job also removes its PIN prompt.
        assertNull(notification(1003));
    }

    @Test
    public void aPrinterAskingForCredentialsPromptsAndARejectionCancelsTheJob() throws Exception {
        host.acceptEula();
        // The test expects "-A" to make the printer ask for credentials before taking a job.
        try (TestPrinter locked = new TestPrinter("-A", "-f", PDF)) {
            PrinterInfo info = added(locked, "Locked printer");
            PrintJobInfo job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitNotification(1003, service.getString(R.string.printer_requires_authentication, "Locked printer"));
            assertEquals(PrintJobInfo.STATE_BLOCKED, framework.state(job));

            // The credentials screen's reject button.
            service.core.setPrinterCredentials(info.getId(), Credentials.EMPTY);
            awaitState(job, PrintJobInfo.STATE_CANCELED);
            assertEquals(service.getString(R.string.calnolin_cancel_reason_authentication_rejected),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aPrinterShowingAnotherCertificateHoldsTheJobUntilTheUserRejectsOrTrustsIt() throws Exception {
        host.acceptEula();
        // Not in try-with-resources because the variable is reassigned when the printer restarts;
        // the finally block closes whichever printer is current.
        TestPrinter lab = new TestPrinter("-f", PDF, "-c", "/bin/true");
        try {
            PrinterInfo info = added(lab, "Lab printer");
            String localId = info.getId().getLocalId();
            awaitState(queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE), PrintJobInfo.STATE_COMPLETED);
            // The job went over TLS: the certificate the printer showed is kept.
            byte[] first = service.core.getCertificateStore().get(localId);
            assertNotNull(first);

            // The printer starts again with a new key.
            lab.close();
            // Same port and so the same address and id, but a new key, so the printer shows a
            // different certificate.
            lab = new TestPrinter(lab.port, "-f", PDF, "-c", "/bin/true");
            // The socket layer trusts the new key, so it is the service's own comparison with the
            // kept certificate that holds the job.
            ShadowSSLCertificateSocketFactory.trustedCertificates = lab.keys;
            PrintJobInfo rejected = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitNotification(1008, "Lab printer");
            assertEquals(service.getString(R.string.certificate_update_request), text(notification(1008)));
            // The first action rejects the new certificate: the job is cancelled and the kept
            // certificate stays unchanged.
            command(notification(1008).actions[0]);
            awaitState(rejected, PrintJobInfo.STATE_CANCELED);
            assertArrayEquals(first, service.core.getCertificateStore().get(localId));

            PrintJobInfo trusted = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitNotification(1008, "Lab printer");
            // The second action trusts it: the job prints and the stored certificate is replaced.
            command(notification(1008).actions[1]);
            awaitState(trusted, PrintJobInfo.STATE_COMPLETED);
            assertEquals(1, lab.printed().length);
            assertFalse(Arrays.equals(first, service.core.getCertificateStore().get(localId)));
        } finally {
            lab.close();
        }
    }

    @Test
    public void overSecureConnectionsATrackedPrinterShowingAnotherCertificateIsAskedAbout() throws Exception {
        host.acceptEula();
        // Turns on secure connections, so tracking alone talks TLS to the printer and keeps its
        // certificate.
        PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                .putString(host.application.getString(R.string.calnolin_preference_key__ssl_enabled), "1").apply();
        TestPrinter lab = new TestPrinter("-f", PDF);
        try {
            PrinterInfo info = tracked(added(lab, "Lab printer"));
            String localId = info.getId().getLocalId();
            // Tracked over TLS: the first certificate the printer shows is kept.
            byte[] first = service.core.getCertificateStore().get(localId);
            assertNotNull(first);
            // Tracking stops before the restart and starts again after it, so the new certificate
            // is met while tracking.
            framework.stopTracking(info.getId());

            lab.close();
            lab = new TestPrinter(lab.port, "-f", PDF);
            ShadowSSLCertificateSocketFactory.trustedCertificates = lab.keys;
            framework.startTracking(info.getId());
            AppHost.await("the certificate prompt", 20000, () -> notification(1008) != null);
            assertEquals(service.getString(R.string.certificate_update_request), text(notification(1008)));
            // Trusting from the prompt replaces the stored certificate and removes the
            // notification.
            command(notification(1008).actions[1]);
            assertFalse(Arrays.equals(first, service.core.getCertificateStore().get(localId)));
            assertNull(notification(1008));
        } finally {
            lab.close();
        }
    }

    @Test
    public void aJobValueThePrinterWillNotTakeIsShownAsItsPolicyAndAcceptedByDismissingIt() throws Exception {
        host.acceptEula();
        // The printer takes only one copy, so the two copies requested below do not match its
        // policy.
        try (TestPrinter single = TestPrinter.withAttributes("ATTR rangeOfInteger copies-supported 1-1")) {
            PrinterInfo info = added(single, "Office printer");
            // Copies set on the framework apply to jobs queued after it.
            framework.copies = 2;
            PrintJobInfo job = queue(info.getId(), 1, PrintAttributes.DUPLEX_MODE_NONE);
            awaitNotification(1003,
                    service.getString(R.string.calnolin_confirmation_notification_title, "Office printer"));
            assertEquals(service.getString(
                    R.string.calnolin_printer_state__waiting_for_print_policy_mismatch_confirmation), status(job));
            assertTrue(text(notification(1003)).contains(service.getString(R.string.calnolin_copies)));
            assertEquals(0, single.printed().length);

            // Dismissing the notification accepts the printer's value: the job then prints once
            // and completes.
            notification(1003).deleteIntent.send();
            awaitState(job, PrintJobInfo.STATE_COMPLETED);
            assertNull(notification(1003));
            assertEquals(1, single.printed().length);
        }
    }
}
