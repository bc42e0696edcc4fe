/*
 * Robolectric tests that drive the agreement gate: a screen is launched, must ask for EulaActivity
 * with request code 100, and the agreement screen's result is then handed back to the launcher
 * with receiveResult. Each test gets a fresh AppHost whose print service is started in setUp;
 * tearDown destroys the last home screen launched and stops the host. Acceptance is stored as 1
 * under "eula_2.10" and a decline as 2. The decline test also runs a discovery session from the
 * service to show that notification 1001 is posted only once shouldShowEula turns true.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The EULA gate ("eula_2.10"): the home screen and the print service stay behind it. */
@RunWith(RobolectricTestRunner.class)
public class EulaGateTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * host.
     */
    private final AppHost host = new AppHost();
    /**
     * Holds only the last home screen built by launch(); tests that launch twice destroy the
     * earlier one themselves before launch() overwrites this field.
     */
    private ActivityController<HomeActivity> home;
    private CalnolinPrintService service;

    /** The print service runs, as Android starts it for the home screen's binding. */
    @Before
    public void setUp() {
        service = host.startPrintService();
    }

    /**
     * Agreement screens and other screens built inside the tests are destroyed there; only the
     * home screen in the field is handled here.
     */
    @After
    public void tearDown() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        host.stop();
    }

    /** Starts the launcher screen; returns the EULA screen it asks for, or null. */
    private ShadowActivity.IntentForResult launch() {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // it posted, so a request for the agreement screen exists before it is read.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppHost.idle();
        // Null means nothing was started for a result, which the tests read as the gate letting
        // the home screen through.
        return shadowOf(home.get()).getNextStartedActivityForResult();
    }

    /**
     * Fails unless the request targets EulaActivity with code 100, then builds that screen from
     * the very intent the launcher sent, so its extras reach the screen.
     */
    private static ActivityController<EulaActivity> open(ShadowActivity.IntentForResult request) {
        assertEquals(EulaActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        return Robolectric.buildActivity(EulaActivity.class, request.intent).setup();
    }

    private Notification eulaNotification() {
        // Looked up by id 1001 in the shadow notification manager; null means it was not posted.
        return shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    @Test
    public void acceptingTheAgreementOpensTheHomeScreen() {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity.IntentForResult request = launch();
        ActivityController<EulaActivity> eula = open(request);
        EulaActivity screen = eula.get();
        // Only the license box is ticked at first, so Agree must stay disabled until the privacy
        // box follows.
        screen.findViewById(R.id.chk_license_agreement).performClick();
        assertFalse("Agree waits for both boxes", screen.findViewById(R.id.btn_agree).isEnabled());
        screen.findViewById(R.id.chk_privacy_policy).performClick();
        screen.findViewById(R.id.btn_agree).performClick();
        AppHost.idle();

        assertTrue(host.app.isEulaAccepted());
        // The default 0 is what getInt returns with nothing stored; acceptance stores 1.
        assertEquals(1, host.app.preferences.getInt("eula_2.10", 0));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is handed to the home screen by hand; with RESULT_OK the home screen stays
        // open.
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(home.get().isFinishing());
        eula.pause().stop().destroy();
        // The next start goes straight to the home screen.
        home.pause().stop().destroy();
        assertNull(launch());
    }

    @Test
    public void decliningClosesTheAppAndTheServiceAsksAgainOnlyAfterTheDelay() throws Exception {
        // The session is created before the launch and started only after the decline, once the
        // decline has been stored.
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        ShadowActivity.IntentForResult request = launch();
        ActivityController<EulaActivity> eula = open(request);
        eula.get().findViewById(R.id.btn_dont_agree).performClick();
        // Don't agree first shows a warning dialog; its positive button confirms the decline.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // A decline is stored as 2 under the same key that acceptance sets to 1.
        assertEquals(2, host.app.preferences.getInt("eula_2.10", 0));
        assertTrue(eula.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula.get()).getResultCode());
        // With RESULT_CANCELED the home screen finishes itself.
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue("declining closes the home screen", home.get().isFinishing());
        eula.pause().stop().destroy();

        // The print dialog's discovery does not ask again at once...
        session.onStartPrinterDiscovery(Collections.emptyList());
        // Even with discovery running, no agreement notification appears until the delay has run
        // out.
        AppHost.idle();
        assertNull(eulaNotification());
        session.onStopPrinterDiscovery();
        // ...but once the delay has passed.
        AppHost.await("the decline delay", 5000, host.app::shouldShowEula);
        // After the wait, starting discovery again posts the agreement notification.
        session.onStartPrinterDiscovery(Collections.emptyList());
        AppHost.idle();
        Notification notification = eulaNotification();
        assertNotNull(notification);
        // The notification's pending intent is read back through its shadow; it must open
        // EulaActivity with extraFromPrintFlow set true.
        Intent asked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EulaActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(asked.getBooleanExtra("extraFromPrintFlow", false));
        session.onStopPrinterDiscovery();
        session.onDestroy();
        // Still not accepted: the launcher asks again.
        assertNotNull(launch());
    }

    @Test
    public void aSystemAppPassesTheGateUntilItIsUpdated() {
        ApplicationInfo info = host.application.getApplicationInfo();
        // FLAG_SYSTEM alone lets the launcher through with no agreement request.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertNull("a preinstalled app needs no agreement", launch());
        home.pause().stop().destroy();

        // Adding FLAG_UPDATED_SYSTEM_APP brings the gate back; open() fails unless the launch
        // started EulaActivity with code 100.
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        open(launch());
    }

    @Test
    public void theScreensTheHomeScreenOpensAskForTheAgreementFirst() throws Exception {
        // The printer info screen gets a PrinterInfo under "printer-info", its id made by the
        // running service's generatePrinterId.
        Intent[] screens = {new Intent(host.application, ActivityAndroidPrintSettings.class),
                new Intent(host.application, AddPrintersActivity.class),
                new Intent(host.application, CalnolinPrinterInfoActivity.class).putExtra("printer-info",
                        new PrinterInfo.Builder(service.generatePrinterId("urn:uuid:p-1"), "P", PrinterInfo.STATUS_IDLE).build())};
        for (Intent intent : screens) {
            // The activity class is recovered from each intent's component, so one loop builds the
            // settings, add-printer and printer-info screens alike.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            AppHost.idle();
            // Each of these screens must ask for the agreement the same way the home screen does,
            // with code 100.
            open(shadowOf(screen.get()).getNextStartedActivityForResult());
            screen.pause().stop().destroy();
        }
    }
}
