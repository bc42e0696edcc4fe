/*
 * Robolectric tests for printers the user adds by hand: the list screen (AddPrintersActivity), its
 * add dialog (AddPrinterDialog), and the info screen (CalnolinPrinterInfoActivity) with its menu
 * and test print. One TestPrinter, announced over DNS-SD by a DnsSdResponder and trusted by the
 * shadowed TLS socket factory, serves the whole class. Each test starts from a host with the EULA
 * accepted and the print service running. The store is a second view of the same saved printers
 * and is read to check what the screens wrote. addByHand goes through the dialog and returns the
 * type-2 record it saved. openInfo opens the info screen through the info intent that discovery
 * gives a printer, and clickMenu rebuilds the toolbar menu before picking an item.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.print.PrinterInfo;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.net.ServerSocket;
import java.util.List;

import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.ShadowSSLCertificateSocketFactory;
import org.calnolin.printlibrary.TestPrinter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

/**
 * Printers added by hand, their list, and the printer-info screen with its menu and test print,
 * with ippeveprinter as the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintersByHandTest {
    private static TestPrinter printer;
    /** The printer's own DNS-SD answers, which the discovery tests find it by. */
    private static DnsSdResponder announcement;
    private AppHost host;
    /**
     * Built on the same application as the screens, so it reads what they save.
     */
    private StoredPrinterStore store;

    @BeforeClass
    public static void startPrinter() throws Exception {
        printer = new TestPrinter();
        announcement = new DnsSdResponder(printer);
        // The test printer's certificates are trusted by the shadowed socket factory, so TLS
        // connections the app opens to it are accepted.
        ShadowSSLCertificateSocketFactory.trustedCertificates = printer.keys;
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        announcement.close();
        printer.close();
    }

    @Before
    public void setUp() {
        // Most tests need an accepted EULA and a running service. theScreensWaitForTheEula turns
        // the flag off again itself.
        host = new AppHost().acceptEula();
        host.startPrintService();
        store = new StoredPrinterStore(host.application);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(int id) {
        return host.application.getString(id);
    }

    /** Opens the add-printer dialog with the list screen's add button. */
    private static AddPrinterDialog openDialog(AddPrintersActivity activity) {
        activity.findViewById(R.id.add_button).performClick();
        AppHost.idle();
        // The dialog is found by its fragment tag. This is null if the add button did not show it.
        return (AddPrinterDialog) activity.getFragmentManager().findFragmentByTag("AddPrinterDialog");
    }

    private static void submit(AddPrinterDialog dialog, String name, String address) {
        dialog.nameInput.setText(name);
        dialog.addressInput.setText(address);
        // The positive button is clicked directly. Some checks finish later, so callers wait on
        // errorText, addressLayout or isAdded.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds the test printer by its address through the dialog, as a user does. */
    private PrinterRecord addByHand(String name) throws Exception {
        ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        AddPrinterDialog dialog = openDialog(list.get());
        submit(dialog, name, printer.networkAddress());
        // The dialog fragment goes away only once a printer is accepted, so !isAdded marks
        // success.
        AppHost.await("the printer added", 20000, () -> !dialog.isAdded());
        list.pause().stop().destroy();
        // Type 2 is the type the dialog saves under. Only the first record is returned, so callers
        // expect no other type-2 record beforehand.
        return store.printersByType(2).get(0);
    }

    /** Opens the info screen through the info intent the print service gives the printer. */
    private static ActivityController<CalnolinPrinterInfoActivity> openInfo(PrinterInfo info) throws Exception {
        // getSavedIntent opens up the info PendingIntent into the Intent it would start.
        Intent intent = shadowOf(info.getInfoIntent()).getSavedIntent();
        ActivityController<CalnolinPrinterInfoActivity> controller =
                Robolectric.buildActivity(CalnolinPrinterInfoActivity.class, intent).setup();
        CalnolinPrinterInfoActivity screen = controller.get();
        // The print button becomes visible once the details have loaded, so callers get a
        // filled-in screen.
        AppHost.await("the printer's details", 20000, () -> screen.printButton.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Picks an item of the info screen's menu, after the menu is made again as it opens. */
    private static void clickMenu(CalnolinPrinterInfoActivity screen, int id) {
        // Invalidating first makes the activity rebuild the menu from its current state, so each
        // item's visibility matches, for example, whether the printer is hidden.
        screen.invalidateOptionsMenu();
        AppHost.idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // An item that is hidden fails the test here instead of being triggered anyway.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        AppHost.idle();
    }

    @Test
    public void aPrinterAddedByAddressIsListedAndDiscovered() throws Exception {
        ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        TextView empty = list.get().findViewById(R.id.noPrinterMessage);
        // With nothing stored, the empty-list message shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        AddPrinterDialog dialog = openDialog(list.get());
        Button ok = dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until both fields are filled: an address alone is not enough, as the
        // next check shows.
        assertFalse(ok.isEnabled());
        dialog.addressInput.setText(printer.networkAddress());
        assertFalse("OK needs a name", ok.isEnabled());
        dialog.nameInput.setText("Lab printer");
        assertTrue(ok.isEnabled());
        ok.performClick();
        AppHost.await("the printer added", 20000, () -> !dialog.isAdded());

        List<PrinterRecord> added = store.printersByType(2);
        assertEquals(1, added.size());
        assertEquals("Lab printer", added.get(0).name);
        ListView rows = list.get().findViewById(R.id.lvPrinters);
        assertEquals(1, rows.getAdapter().getCount());
        // Each row's view is a TextView that holds the printer's name.
        assertEquals("Lab printer", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());
        list.pause().stop().destroy();

        // Discovery lists the printer under the saved record's uuid, with the name the user gave.
        PrinterInfo discovered = host.startDiscovery().printerWithId(added.get(0).uuid);
        assertEquals("Lab printer", discovered.getName());
    }

    @Test
    public void theDialogRefusesBadAddressesAndADuplicate() throws Exception {
        // The test printer is already stored, so the last submit below is a duplicate.
        addByHand("Lab printer");
        ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        AddPrinterDialog dialog = openDialog(list.get());

        // The port "63l" ends in a letter. The error is read right after the click with no wait,
        // so the port check runs before any network work.
        submit(dialog, "Bad port", "127.0.0.1:63l");
        assertEquals(text(R.string.calnolin_add_printer_invalid_port), dialog.addressLayout.getError().toString());

        // Names under the .invalid domain never resolve, so the host lookup fails.
        submit(dialog, "Bad host", "no-such-printer.invalid");
        AppHost.await("the host refused", 20000, () -> dialog.errorText.getText().length() > 0);
        assertEquals(text(R.string.calnolin_add_printer_failed_host), dialog.errorText.getText().toString());

        // An ephemeral port is bound and released, leaving a local port where nothing is expected
        // to listen.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        submit(dialog, "No printer", "127.0.0.1:" + closedPort);
        AppHost.await("no printer found", 30000, () -> dialog.errorText.getText().length() > 0);
        assertEquals(text(R.string.calnolin_add_printer_not_found), dialog.errorText.getText().toString());

        submit(dialog, "Again", printer.networkAddress());
        AppHost.await("the duplicate refused", 20000, () -> dialog.errorText.getText().length() > 0);
        assertEquals(text(R.string.calnolin_printer_in_list), dialog.errorText.getText().toString());
        // After each refusal the dialog stays open and the store still holds just the first
        // printer.
        assertTrue(dialog.isAdded());
        assertEquals(1, store.printersByType(2).size());
        list.pause().stop().destroy();
    }

    @Test
    public void aPrinterThatOptedOutIsNotAdded() throws Exception {
        // This printer reports print_wfds as F. The app must refuse it on the address field and
        // record its address as opted out.
        try (TestPrinter optedOut = TestPrinter.withAttributes("ATTR keyword print_wfds F")) {
            ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
            AddPrinterDialog dialog = openDialog(list.get());
            String address = optedOut.networkAddress();
            submit(dialog, "Opted out", address);
            AppHost.await("the printer refused", 20000, () -> dialog.addressLayout.getError() != null);
            assertEquals(text(R.string.calnolin_print_wfds_unsupported_printer), dialog.addressLayout.getError().toString());
            assertTrue(PrintServiceUtils.getOptedOutPrinters(host.application).contains(address));
            assertTrue(store.loadPrinters().isEmpty());
            list.pause().stop().destroy();
        }
    }

    @Test
    public void theListShowsAddedAndCloudPrintersAndDeletesThem() {
        // Three records: a type-5 cloud printer with a service URL extra, and two type-2 printers,
        // the last of which is then marked opted out by uuid.
        PrinterRecord cloud = new PrinterRecord("urn:uuid:5a1c2d3e-0000-4000-8000-000000000005", "cloud.example:631/ipp/print", 5, "Cloud printer");
        cloud.extras.put("extra_service_url", "https://cloud.example/service");
        store.savePrinter(cloud);
        store.savePrinter(new PrinterRecord("urn:uuid:5a1c2d3e-0000-4000-8000-000000000002", "192.0.2.10:631/ipp/print", 2, "Office"));
        store.savePrinter(new PrinterRecord("urn:uuid:5a1c2d3e-0000-4000-8000-00000000000f", "192.0.2.11:631/ipp/print", 2, "Opted out"));
        PrintServiceUtils.addOptedOutPrinter(host.application, "urn:uuid:5a1c2d3e-0000-4000-8000-00000000000f");

        ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        ListView rows = list.get().findViewById(R.id.lvPrinters);
        TextView empty = list.get().findViewById(R.id.noPrinterMessage);
        // Only two rows: loading the list drops the opted-out record from both the list and the
        // store.
        assertEquals(2, rows.getAdapter().getCount());
        // The assertions expect the hand-added printer first and the cloud printer second.
        assertEquals("Office", ((PrinterRecord) rows.getItemAtPosition(0)).name);
        assertEquals("Cloud printer", ((PrinterRecord) rows.getItemAtPosition(1)).name);
        assertNull("an opted-out printer leaves the store", store.findPrinter(2, "urn:uuid:5a1c2d3e-0000-4000-8000-00000000000f"));

        // Tapping a row opens a confirmation, and AppHost.confirm answers it before the counts are
        // checked.
        shadowOf(rows).performItemClick(0);
        AppHost.confirm();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
        shadowOf(rows).performItemClick(0);
        AppHost.confirm();
        assertEquals(0, rows.getAdapter().getCount());
        // The empty message comes back once the last row is deleted, and the store is empty too.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(store.loadPrinters().isEmpty());
        list.pause().stop().destroy();
    }

    @Test
    public void theInfoScreenShowsThePrinter() throws Exception {
        PrinterRecord record = addByHand("Lab printer");
        ActivityController<CalnolinPrinterInfoActivity> controller = openInfo(host.startDiscovery().printerWithId(record.uuid));
        CalnolinPrinterInfoActivity screen = controller.get();
        // The icon loads after the details, and it counts as ready once the drawable is a
        // BitmapDrawable.
        AppHost.await("the printer's icon", 20000, () -> screen.printerIcon.getDrawable() instanceof BitmapDrawable);

        assertEquals("Lab printer", screen.printerNameView.getText().toString());
        // Model and location come from the printer's own attributes, not from the name given by
        // hand.
        assertEquals("Example Printer", screen.modelName.getText().toString());
        assertEquals("Lab", screen.location.getText().toString());
        // The address shown is the host without the port: split(":")[0] keeps what comes before
        // the first colon.
        assertEquals(printer.networkAddress().split(":")[0], screen.printerAddress.getText().toString());
        assertEquals(text(R.string.calnolin_printer_state__ready), screen.printerStatus.getText().toString());
        assertEquals(text(R.string.toner_level), screen.markerTitle.getText().toString());
        // One marker and two media entries, as the test printer reports them.
        assertEquals(1, screen.markerList.getAdapter().getItemCount());
        assertEquals(2, screen.mediaList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.certificationLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.printerInfoCard.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theScreensWaitForTheEula() {
        // The flag is cleared after setUp accepted it, while the service keeps running.
        host.app.setEulaAccepted(false);
        ActivityController<AddPrintersActivity> list = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        Intent eula = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        shadowOf(list.get()).receiveResult(eula, Activity.RESULT_CANCELED, null);
        assertTrue(list.get().isFinishing());

        // The info screen is built directly from a "printer-info" extra, with an id the running
        // service generates.
        PrinterInfo info = new PrinterInfo.Builder(host.printServiceController.get().generatePrinterId("urn:uuid:5a1c2d3e-0000-4000-8000-000000000001"),
                "Lab printer", PrinterInfo.STATUS_IDLE).build();
        ActivityController<CalnolinPrinterInfoActivity> controller = Robolectric.buildActivity(CalnolinPrinterInfoActivity.class,
                new Intent(host.application, CalnolinPrinterInfoActivity.class).putExtra("printer-info", info)).setup();
        CalnolinPrinterInfoActivity screen = controller.get();
        eula = shadowOf(screen).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        AppHost.idle();
        // After idling, connectionInfo is still null: the screen queries no printer while the EULA
        // is pending.
        assertNull("no printer is asked before the EULA", screen.connectionInfo);
        shadowOf(screen).receiveResult(eula, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        // Both activities are already finishing, so they are only destroyed.
        list.destroy();
        controller.destroy();
    }

    @Test
    public void theMenuRenamesAndRestoresTheDefaultName() throws Exception {
        PrinterRecord record = addByHand("Lab printer");
        ActivityController<CalnolinPrinterInfoActivity> controller = openInfo(host.startDiscovery().printerWithId(record.uuid));
        CalnolinPrinterInfoActivity screen = controller.get();

        clickMenu(screen, R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        screen.renameField.setText("");
        // An empty name disables OK.
        assertFalse("no empty name", rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        screen.renameField.setText("Front desk");
        AppHost.confirm();
        assertEquals("Front desk", screen.printerNameView.getText().toString());
        assertEquals("Front desk", store.findPrinter(2, record.uuid).name);

        clickMenu(screen, R.id.action_rename);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertEquals("Example Printer", screen.printerNameView.getText().toString());
        assertEquals("Example Printer", store.findPrinter(2, record.uuid).name);
        controller.pause().stop().destroy();
    }

    @Test
    public void theMenuDeletesAnAddedPrinter() throws Exception {
        PrinterRecord record = addByHand("Lab printer");
        PrintFramework discovery = host.startDiscovery();
        ActivityController<CalnolinPrinterInfoActivity> controller = openInfo(discovery.printerWithId(record.uuid));
        CalnolinPrinterInfoActivity screen = controller.get();

        clickMenu(screen, R.id.action_delete);
        // Confirming the delete finishes the screen, removes the stored record, and takes the
        // printer out of discovery.
        AppHost.confirm();
        assertTrue(screen.isFinishing());
        assertTrue(store.loadPrinters().isEmpty());
        assertNull(discovery.printerWithId(record.uuid));
        controller.pause().stop().destroy();
    }

    @Test
    public void theMenuHidesAndUnhidesADiscoveredPrinter() throws Exception {
        PrintFramework discovery = host.startDiscovery();
        // Discovery starts before Wi-Fi comes up, so the printer is found through its DNS-SD
        // announcement.
        host.wifiAvailable();
        AppHost.await("the printer discovered", 30000, () -> discovery.printer(printer.name) != null);
        PrinterInfo info = discovery.printer(printer.name);
        ActivityController<CalnolinPrinterInfoActivity> controller = openInfo(info);
        CalnolinPrinterInfoActivity screen = controller.get();

        clickMenu(screen, R.id.action_hide);
        AppHost.confirm();
        String localId = info.getId().getLocalId();
        // Hiding stores a type-3 record under the printer's local id.
        assertEquals(3, store.findPrinter(3, localId).type);
        // After Wi-Fi goes off, the test waits until the library's discovery holds the printer
        // again while the framework's list lacks it, so hiding filters at the print service, not
        // in the library.
        host.wifiTurnedOff();
        AppHost.await("the printer found again", 30000, () -> inAdapter(localId));
        assertNull("a hidden printer leaves discovery", discovery.printerWithId(localId));

        // Unhiding removes the type-3 record without any confirmation.
        clickMenu(screen, R.id.action_unhide);
        assertNull(store.findPrinter(3, localId));
        host.wifiTurnedOff();
        AppHost.await("the printer back", 30000, () -> discovery.printerWithId(localId) != null);
        controller.pause().stop().destroy();
    }

    /** Whether the print library's discovery holds the printer. */
    private static boolean inAdapter(String localId) {
        // The library's discovered printers are searched by local id, apart from the print
        // service's own list.
        Adapter printers = CalnolinDiscovery.getDiscoveredPrinters();
        for (int i = 0; i < printers.getCount(); i++) {
            if (((PrinterInfo) printers.getItem(i)).getId().getLocalId().equals(localId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTestPrintReachesThePrinterAndShowsTheResult() throws Exception {
        PrinterRecord record = addByHand("Lab printer");
        ActivityController<CalnolinPrinterInfoActivity> controller = openInfo(host.startDiscovery().printerWithId(record.uuid));
        CalnolinPrinterInfoActivity screen = controller.get();
        int before = printer.printed().length;

        // The status has to pass through printing, show a success snackbar and go back to ready,
        // with exactly one more page printed and the button enabled again.
        screen.printButton.performClick();
        AppHost.await("the printing status", 30000, () -> text(R.string.calnolin_printer_state__printing)
                .equals(screen.printerStatus.getText().toString()));
        AppHost.await("the test page printed", 60000, () -> snackbar(screen).equals(text(R.string.calnolin_job_success)));
        assertEquals(before + 1, printer.printed().length);
        assertTrue(screen.printButton.isEnabled());
        AppHost.await("the printer ready again", 30000, () -> text(R.string.calnolin_printer_state__ready)
                .equals(screen.printerStatus.getText().toString()));
        controller.pause().stop().destroy();
    }

    private static String snackbar(CalnolinPrinterInfoActivity screen) {
        // Returns an empty string until a snackbar exists, so the await can compare text before
        // any appears.
        if (screen.snackbar == null) {
            return "";
        }
        // The message sits in the Material library's snackbar_text view.
        TextView text = screen.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(text);
        return text.getText().toString();
    }
}
