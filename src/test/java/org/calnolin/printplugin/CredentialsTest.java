package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.print.PrintJobInfo;
import android.printservice.IPrintService;
import android.printservice.PrintService;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.calnolin.printlibrary.BackendHost;
import org.calnolin.printlibrary.CalnolinPrintJob;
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

import app.ui2.CredentialsDialog;

/**
 * The credentials a printer asks for, entered from the notification of the job that waits for
 * them: the printer (ippeveprinter -A) takes jobs only with a user name and password.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private static TestPrinter printer;
    private AppHost host;
    private CalnolinPrintService service;
    private BackendHost.FrameworkClient framework;
    private ActivityController<CredentialsActivity> controller;

    @BeforeClass
    public static void startPrinter() throws Exception {
        printer = new TestPrinter("-a", new File(CredentialsTest.class.getResource("secured.conf").toURI()).getPath(), "-A");
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost().acceptEula();
        service = host.startPrintService();
        framework = new BackendHost.FrameworkClient();
        // The print framework binds the service and tells it of its jobs.
        IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE))).setClient(framework);
        AppHost.idle();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Queues a job on the printer and opens the credentials screen from its notification. */
    private CredentialsDialog askedForCredentials() throws Exception {
        service.onPrintJobQueued(BackendHost.printJob(service, service.generatePrinterId(printer.address()),
                PrintBackendTest.pdf(1), 1, framework));
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        AppHost.await("the job to ask for credentials", 30000,
                () -> shadowOf(notifications).getNotification(1003) != null);
        Notification notification = shadowOf(notifications).getNotification(1003);
        assertEquals(service.getString(R.string.tap_to_enter_credentials),
                notification.extras.getString(Notification.EXTRA_TEXT));
        controller = Robolectric.buildActivity(CredentialsActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        AppHost.idle();
        return service.authenticationListener.authDialog;
    }

    @Test
    public void theCredentialsEnteredReachTheWaitingJob() throws Exception {
        CredentialsDialog credentials = askedForCredentials();
        CalnolinPrintJob job = service.core.printJobs.values().iterator().next();
        Button ok = credentials.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A user name or a password alone is refused.
        assertFalse(ok.isEnabled());
        credentials.usernameField.setText("alice");
        assertFalse(ok.isEnabled());
        credentials.passwordField.setText("secret");
        assertTrue(ok.isEnabled());
        ((CheckBox) credentials.dialog.findViewById(R.id.remember_me)).setChecked(true);
        ok.performClick();
        AppHost.idle();

        assertTrue(controller.get().isFinishing());
        // The job goes on with them (whether the printer knows the user is its own business), and
        // they are kept for the printer as asked.
        assertEquals("alice:secret", job.authenticationUserPass);
        assertEquals("alice:secret", service.authenticationListener.credentialStore.prefs
                .getString(job.printerId.getLocalId(), null));
    }

    @Test
    public void cancellingTheCredentialsCancelsTheWaitingJob() throws Exception {
        CredentialsDialog credentials = askedForCredentials();
        credentials.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.await("the job to be cancelled", 30000, () -> framework.states.contains(PrintJobInfo.STATE_CANCELED));
        assertTrue(controller.get().isFinishing());
    }
}
