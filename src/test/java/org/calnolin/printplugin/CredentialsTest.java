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
import java.util.ArrayList;
import java.util.List;

import org.calnolin.printlibrary.BackendHost;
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
import org.robolectric.shadows.ShadowToast;

import app.ui2.CredentialsDialog;

/**
 * The login a printer asks for: the printer (ippeveprinter -A) takes jobs only with a user name and
 * password it checks through PAM, against the account .ci/run makes on this machine. The login is
 * entered on the credentials screen that the notification of the waiting job opens; one the
 * printer refuses is asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private static final String USER = "calnolin-test";
    private static final String PASSWORD = "Print-2-Test";
    private static TestPrinter printer;
    private AppHost host;
    private CalnolinPrintService service;
    private BackendHost.FrameworkClient framework;
    private final List<ActivityController<CredentialsActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startPrinter() throws Exception {
        printer = new TestPrinter("-a", new File(CredentialsTest.class.getResource("secured.conf").toURI()).getPath(),
                "-A", "-c", "/bin/true");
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
        service.onPrintJobQueued(BackendHost.printJob(service, service.generatePrinterId(printer.address()),
                PrintBackendTest.pdf(1), 1, framework));
    }

    @After
    public void tearDown() {
        for (ActivityController<CredentialsActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.stop();
    }

    /** Opens the credentials screen from the notification of the job that waits for a login. */
    private CredentialsDialog credentialsScreen() throws Exception {
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        AppHost.await("the job to ask for credentials", 30000,
                () -> shadowOf(notifications).getNotification(1003) != null);
        Notification notification = shadowOf(notifications).getNotification(1003);
        assertEquals(service.getString(R.string.tap_to_enter_credentials),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapped, the notification goes.
        notifications.cancel(1003);
        screens.add(Robolectric.buildActivity(CredentialsActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup());
        AppHost.idle();
        return service.authenticationListener.authDialog;
    }

    private static void enter(CredentialsDialog credentials, String password) {
        credentials.usernameField.setText(USER);
        credentials.passwordField.setText(password);
        credentials.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void aLoginThePrinterRefusesIsAskedForAgainAndTheJobGoesOnWithTheRightOne() throws Exception {
        int printed = printer.printed().length;
        CredentialsDialog credentials = credentialsScreen();
        Button ok = credentials.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A user name or a password alone is refused.
        assertFalse(ok.isEnabled());
        credentials.usernameField.setText(USER);
        assertFalse(ok.isEnabled());
        enter(credentials, "wrong");
        assertTrue(screens.get(0).get().isFinishing());

        credentials = credentialsScreen();
        assertEquals(service.getString(R.string.calnolin_credentials_not_accepted), ShadowToast.getTextOfLatestToast());
        ((CheckBox) credentials.dialog.findViewById(R.id.remember_me)).setChecked(true);
        enter(credentials, PASSWORD);
        AppHost.await("the job to be printed", 30000, () -> framework.states.contains(PrintJobInfo.STATE_COMPLETED));
        assertEquals(printed + 1, printer.printed().length);
        // Kept for the printer, as asked.
        assertEquals(USER + ":" + PASSWORD, service.authenticationListener.credentialStore.prefs
                .getString(printer.address(), null));
    }

    @Test
    public void cancellingTheLoginTheJobWaitsForCancelsIt() throws Exception {
        int printed = printer.printed().length;
        enter(credentialsScreen(), "wrong");
        credentialsScreen().dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.await("the job to be cancelled", 30000, () -> framework.states.contains(PrintJobInfo.STATE_CANCELED));
        assertEquals(printed, printer.printed().length);
    }
}
