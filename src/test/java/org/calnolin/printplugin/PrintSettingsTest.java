/*
 * Robolectric tests that drive the print settings screen (ActivityAndroidPrintSettings) and check
 * what the running print service and the printer see afterwards. One TestPrinter, configured from
 * the finisher.conf resource, serves the whole class, and each test builds a fresh AppHost that
 * tearDown stops after destroying any open screen. The helpers build on each other: open builds
 * the activity and returns its preference fragment, tap clicks a preference's row, and pick and
 * enter answer the list or on/off dialog that the tap opens. The held-job tests need a set order:
 * queue a job, wait for the service's PIN or accounting listener, open the screen through
 * notification 1003, then enter the values.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrinterId;
import android.printservice.PrintJob;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.time.Duration;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

import org.calnolin.printlibrary.BackendHost;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.PrintBackendTest;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The settings screen: the print defaults the print service loads from it, the EULA gate in front
 * of it, and the PIN and accounting a held job waits for, entered from the job's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSettingsTest {
    /**
     * Shared by every test in the class; it is started once before the first test and closed after
     * the last.
     */
    private static TestPrinter printer;
    /**
     * Built anew in each setUp, so no preference, EULA flag or service from an earlier test
     * reaches the next one.
     */
    private AppHost host;
    private CalnolinPrintService service;
    /**
     * Set by open; it stays null in tests that never open the screen, which is why tearDown checks
     * it before destroying.
     */
    private ActivityController<ActivityAndroidPrintSettings> controller;

    @BeforeClass
    public static void startPrinter() throws Exception {
        // The resource URL is turned into a file system path, which TestPrinter receives together
        // with "-a".
        printer = new TestPrinter("-a", new File(PrintSettingsTest.class.getResource("finisher.conf").toURI()).getPath());
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes down through pause, stop and destroy before the host stops, so it
            // does not outlive the application it runs in.
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * setup() runs the activity through create, start and resume, and idle then lets posted
     * main-looper work finish. The result is whatever fragment sits in android.R.id.content, which
     * is null when the activity adds none, as happens without an accepted EULA.
     */
    private PreferenceFragment open(Intent intent) {
        controller = Robolectric.buildActivity(ActivityAndroidPrintSettings.class, intent).setup();
        AppHost.idle();
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference in the settings list. */
    private static void tap(PreferenceFragment settings, int keyId) {
        // Idling first lets pending preference changes reach the list adapter before it is
        // searched.
        AppHost.idle();
        Preference preference = settings.findPreference(settings.getString(keyId));
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The preference is matched by identity among the adapter's items, because its row
        // position depends on the screen's layout. The row's view comes from the adapter, so
        // performItemClick behaves like a real tap.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.idle();
                return;
            }
        }
        // Reaching this point means the adapter holds no row for the preference, for example when
        // it sits in a part of the screen that is not shown.
        throw new AssertionError("No " + preference.getKey() + " on the screen");
    }

    /** Picks an entry of the list preference's dialog. */
    private static void pick(PreferenceFragment settings, int keyId, int entry) {
        tap(settings, keyId);
        // entry is a zero-based position in the dialog's item list, and the latest alert dialog is
        // the one that tap just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        AppHost.idle();
    }

    @Test
    public void theDefaultsChosenHereAreThoseThePrintServiceLoads() {
        // The service is running before the screen opens, so the chosen values have to reach a
        // live service rather than one started afterwards.
        service = host.acceptEula().startPrintService();
        PreferenceFragment settings = open(new Intent(host.application, ActivityAndroidPrintSettings.class));

        // Positions are counted in each list's dialog. The assertions below expect position 2 of
        // the duplex list to come back as DUPLEX_MODE_SHORT_EDGE, position 1 of the colour list as
        // false, and position 1 of the SSL list as 1.
        pick(settings, R.string.calnolin_preference_key__duplex, 2);
        pick(settings, R.string.calnolin_preference_key__color, 1);
        pick(settings, R.string.calnolin_preference_key__quality_document, 3);
        pick(settings, R.string.calnolin_preference_key__ssl_enabled, 1);

        // The defaults are read from the service's core without restarting the service, so each
        // pick must be passed to the running service.
        CalnolinJobOptions defaults = service.core.getDefaultJobOptions();
        assertEquals(PrintAttributes.DUPLEX_MODE_SHORT_EDGE, (int) defaults.getDuplex().getSelection());
        assertEquals(Boolean.FALSE, defaults.getColor().getSelection());
        assertEquals(1, defaults.getSslRequired());
        // The summary is checked as well: the list preference has to show the text of the chosen
        // short-edge entry.
        assertEquals(settings.getString(R.string.calnolin_duplex_short),
                ((ListPreference) settings.findPreference(settings.getString(R.string.calnolin_preference_key__duplex))).getSummary());
    }

    @Test
    public void withoutTheEulaTheSettingsStayClosed() {
        // No acceptEula here, unlike the other tests.
        service = host.startPrintService();
        PreferenceFragment settings = open(new Intent(host.application, ActivityAndroidPrintSettings.class));
        // Without the EULA the activity puts no fragment into content, so open returns null.
        assertNull(settings);
        // The activity starts EulaActivity for a result instead. Handing back RESULT_CANCELED must
        // make the settings activity finish.
        Intent eula = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(eula, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    /** A job the print framework hands the service for this printer. */
    private PrintJob queue(PrinterId printerId) throws Exception {
        // BackendHost builds the job, and onPrintJobQueued is the same entry point the framework
        // calls, so the job goes through the service's normal queue.
        PrintJob job = BackendHost.printJob(service, printerId, PrintBackendTest.pdf(1), 1,
                new BackendHost.FrameworkClient());
        service.onPrintJobQueued(job);
        return job;
    }

    /** Opens the settings screen from the held job's notification, as a tap on it does. */
    private PreferenceFragment openFromNotification() throws InterruptedException {
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        // The held job's notification is expected under id 1003. await polls until it is posted or
        // 30 seconds pass.
        AppHost.await("the held job's notification", 30000, () -> shadowOf(notifications).getNotification(1003) != null);
        // Any earlier screen is destroyed first, so controller always names the screen opened here
        // and tearDown destroys only that one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The saved intent inside the content PendingIntent is what a tap on the notification
        // would start, and open builds the settings activity from it.
        PreferenceFragment settings = open(shadowOf(shadowOf(notifications).getNotification(1003).contentIntent).getSavedIntent());
        // The PIN preference appearing shows that the fragment has finished inflating its
        // preferences.
        AppHost.await("the print settings", 10000, () -> settings.findPreference(
                settings.getString(R.string.calnolin_preference_key__pinprint_enabled)) != null);
        return settings;
    }

    /**
     * Turns the dialog of this preference on and types into its fields. The dialog is used without
     * frames: under Robolectric a text field asks for a new layout in every frame, and the looper
     * would never go idle.
     */
    private static void enter(PreferenceFragment settings, int keyId, int[] fields, String... texts) {
        ShadowChoreographer.setPaused(true);
        tap(settings, keyId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(R.id.RadioButtonOn);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        // The positive button is clicked while frames are still paused, so the dialog's fields
        // cause no new layout passes during the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowChoreographer.setPaused(false);
        // idleFor moves the main looper's clock forward 100 ms, so the work posted by the
        // dismissal runs without waiting for a full idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aPinThenAccountingEnteredFromTheHeldJobsNotificationsLetTheJobPrint() throws Exception {
        service = host.acceptEula().startPrintService();
        // The printer supports job-password and job-account-id and lists both, plus the accounting
        // user id, as mandatory, so a job cannot print until each one is given.
        try (TestPrinter office = TestPrinter.withAttributes("ATTR integer job-password-supported 4",
                "ATTR boolean job-account-id-supported true",
                "ATTR keyword printer-mandatory-job-attributes job-password,job-account-id,job-accounting-user-id")) {
            // The returned job is not needed: the test follows progress through the service's
            // listeners and the printer's printed count.
            queue(service.generatePrinterId(office.address()));
            // The printer asks every job for a PIN, then for accounting: the job waits for each.
            AppHost.await("the job to ask for a PIN", 30000, () -> service.pinPrintingListener != null);
            // A fresh screen is opened from the notification for each prompt, and the PIN goes
            // into the single password field.
            enter(openFromNotification(), R.string.calnolin_preference_key__pinprint_enabled,
                    new int[]{R.id.dialog_pwd}, "2468");

            AppHost.await("the job to ask for accounting", 30000, () -> service.accountingListener != null);
            // Two fields and two texts, paired in order: account id first, then user id.
            enter(openFromNotification(), R.string.calnolin_preference_key__accounting_enabled,
                    new int[]{R.id.accountid, R.id.accountuserid}, "42", "alice");
            // Success means exactly one document reached this printer, which try-with-resources
            // closes afterwards.
            AppHost.await("the job to be printed", 30000, () -> office.printed().length == 1);
        }
    }

    @Test
    public void printersOfTheOldPreferenceSetsAreKeptWhenTheSettingsOpen() {
        // The store gets one record of type 2, and its raw preferences get an entry in the set
        // "manual_printers_set".
        service = host.acceptEula().startPrintService();
        StoredPrinterStore store = new StoredPrinterStore(host.application);
        store.savePrinter(new PrinterRecord("", printer.address(), 2, "Lab printer"));
        // The expected names show that the text after the bar in a set entry becomes the printer's
        // name.
        store.prefs.edit().putStringSet("manual_printers_set", java.util.Collections.singleton("192.0.2.20|Old printer")).apply();
        open(new Intent(host.application, ActivityAndroidPrintSettings.class));

        // Names are sorted before comparing, so the check does not depend on the order
        // loadPrinters returns.
        assertEquals(java.util.Arrays.asList("Lab printer", "Old printer"),
                store.loadPrinters().stream().map(record -> record.name).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void openingTheSettingsFirstFromAHeldJobKeepsTheJobAndWifiDirectPrinting() throws Exception {
        // The EULA is accepted but the settings screen has never been opened, so no defaults are
        // stored yet.
        host.acceptEula().wifiAvailable();
        // The printer is saved before the service starts, so discovery finds it from the store.
        new StoredPrinterStore(host.application).savePrinter(new PrinterRecord("", printer.address(), 2, "Lab printer"));
        service = host.startPrintService();
        PrintFramework framework = host.startDiscovery();
        AppHost.await("the added printer listed", 20000, () -> framework.printer("Lab printer") != null);
        // The count is taken before queueing, so the final check looks for one more page, whatever
        // earlier tests printed.
        int printed = printer.printed().length;
        queue(framework.printer("Lab printer").getId());
        AppHost.await("the job to ask for a PIN", 30000, () -> service.pinPrintingListener != null);

        // A fresh install: the screen stores its defaults as it first opens.
        PreferenceFragment settings = openFromNotification();
        // Opening the screen for the first time must leave Wi-Fi Direct printing enabled while it
        // stores its defaults.
        assertTrue(PrintServiceUtils.isP2pEnabled(host.application));
        enter(settings, R.string.calnolin_preference_key__pinprint_enabled, new int[]{R.id.dialog_pwd}, "2468");
        // The held job has to survive the screen's first opening and print once the PIN is given.
        AppHost.await("the job to be printed", 30000, () -> printer.printed().length == printed + 1);
    }
}
