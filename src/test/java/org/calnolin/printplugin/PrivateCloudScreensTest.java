/*
 * Robolectric tests that run the private cloud flows through their screens against a local
 * CloudServer. Its 45 printers all point at one IPP TestPrinter on this machine, and the test
 * plays the device's part: browser, activity starts and results. setUp resets the database,
 * repository, fetcher and token cache singletons and points HTTPS at the server for each test.
 * addService fills the add-service form, runs the sign-in through signInInBrowser, and returns the
 * printers screen opened afterwards. addCloudPrinter builds on it to store the first printer, and
 * the tests then rename, delete, renew tokens or sign in again. Room reads and writes go through
 * onIo so they run off the main thread.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.cloud.session.CloudRepository;
import app.network.StringFetcher;
import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;
import cloudserver.CloudServer;
import io.reactivex.schedulers.Schedulers;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.calnolin.cloudlibrary.storage.AppDatabase;
import org.calnolin.printlibrary.BackendHost;
import org.calnolin.printlibrary.CalnolinPrintJob;
import org.calnolin.printlibrary.PrintBackendTest;
import org.calnolin.printlibrary.PrinterConnectionInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import records.AccountRecord;
import records.SessionInfo;

/**
 * The private cloud jobs through their screens, against the stand-in service of stubs/cloud-server
 * whose printers are the IPP printer on this machine. The test does the device's part: it plays
 * the browser (it follows the service's sign-in page to the app's redirect, or backs out) and
 * hands activities their intents and results.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCloudScreensTest {
    /**
     * "Lab printer" plus "Printer 2" to "Printer 45": 45 entries in all, each on its own path of
     * the same TestPrinter.
     */
    private static final int PRINTERS = 45;
    /**
     * The package the fake browser is installed under. signInInBrowser checks that the sign-in
     * page is sent to it.
     */
    private static final String BROWSER = "org.example.browser";
    /**
     * Runs onIo's work, because Room refuses to run queries on the main thread.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static TestPrinter printer;
    private static CloudServer server;
    /**
     * The platform's HTTPS socket factory, saved before setUp replaces it and restored after the
     * class.
     */
    private static SSLSocketFactory platformSockets;

    private AppHost host;

    @BeforeClass
    public static void startServers() throws Exception {
        printer = new TestPrinter();
        List<String> printers = new ArrayList<>();
        // Each entry has the form "name=uri". The loop runs from 2 to PRINTERS inclusive, adding
        // 44 more after the first.
        printers.add("Lab printer=ipp://" + printer.address() + "/ipp/print");
        for (int i = 2; i <= PRINTERS; i++) {
            printers.add("Printer " + i + "=ipp://" + printer.address() + "/ipp/print/" + i);
        }
        server = new CloudServer(0, printers);
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        server.close();
        printer.close();
    }

    @Before
    public void setUp() throws Exception {
        // HttpsURLConnection now trusts the server's certificate, which includes the page fetch in
        // signInInBrowser.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        ShadowSSLCertificateSocketFactory.trustedCertificates = printer.keys;
        // A new application per test: the singletons must not keep the last one's database.
        AppDatabase.INSTANCE = null;
        // The repository, the fetcher queue and the token cache are reset too, so each one binds
        // to the new application and no token from an earlier test is left.
        CloudRepository.instance = null;
        StringFetcher.queue = null;
        CloudPrinterConnection.TOKEN_CACHE.evictAll();
        host = new AppHost().acceptEula();
    }

    @After
    public void tearDown() {
        host.stop();
        // The database is closed only if a test created one.
        if (AppDatabase.INSTANCE != null) {
            AppDatabase.INSTANCE.close();
        }
        if (StringFetcher.queue != null) {
            StringFetcher.queue.stop();
        }
    }

    @Test
    public void addServiceSignsInAndOpensItsPrinters() throws Exception {
        Activity next = addService("Office", officeUrl());

        assertTrue(next instanceof PrivateCloudPrintersActivity);
        // The session is stored under serviceKey, and its token field holds the service URL, as
        // the next assertions show.
        SessionInfo session = onIo(() -> database().customServiceDao().find(serviceKey()));
        assertEquals("Office", session.accountName);
        assertEquals(officeUrl(), session.token);
        // The token record is stored under the same key and has both fields set.
        AccountRecord tokens = tokens();
        assertNotNull(tokens.name);
        assertNotNull(tokens.value);
    }

    @Test
    public void addServiceRefusals() throws Exception {
        // No browser is installed yet in this test, so the form refuses with no_browser.
        AddPrivateCloudServiceActivity noBrowser = Robolectric.buildActivity(AddPrivateCloudServiceActivity.class).setup().get();
        assertEquals(text(R.string.no_browser), refusal(noBrowser, "Office", server.serviceUrl()));

        // Office is stored, so the refusals below can hit a duplicate name or address.
        addService("Office", server.serviceUrl());
        AddPrivateCloudServiceActivity form = Robolectric.buildActivity(AddPrivateCloudServiceActivity.class).setup().get();
        // Both fields are needed.
        ((TextView) form.findViewById(R.id.service_name)).setText("Home");
        // A name alone leaves the login button disabled.
        assertFalse(form.findViewById(R.id.login).isEnabled());
        // The same name at another URL is refused as a name clash, and the same URL under another
        // name as an address clash. The "/service/plain" and "/nothing" paths both lead to the
        // unknown-error message.
        assertEquals(text(R.string.name_exits), refusal(form, "Office", server.url("/service?copy")));
        assertEquals(text(R.string.address_exits), refusal(form, "Home", server.serviceUrl()));
        assertEquals(text(R.string.unknown_error), refusal(form, "Plain", server.url("/service/plain")));
        assertEquals(text(R.string.unknown_error), refusal(form, "Home", server.url("/nothing")));

        // The user leaves the service's sign-in page without signing in.
        submit(form, "Home", server.url("/service?home"));
        AppHost.await("sign-in request", 20000, () -> shadowOf(form).peekNextStartedActivityForResult() != null);
        // While it runs, the button is off and the progress shows.
        assertFalse(form.findViewById(R.id.login).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.progress_overlay).getVisibility());
        signInInBrowser(form, false);
        // Backing out shows the authentication error, enables the button again, keeps the form
        // open and stores nothing under "Home".
        assertEquals(text(R.string.authentication_error), dialogMessage());
        assertTrue(form.findViewById(R.id.login).isEnabled());
        assertFalse(form.isFinishing());
        assertFalse(onIo(() -> database().customServiceDao().contains("Home")));
    }

    @Test
    public void printersArePagedAndOneIsAddedToDiscovery() throws Exception {
        addService("Office", server.serviceUrl());
        // The second service is added so the bottom sheet has two accounts. The screen opened
        // after adding Home still shows Office first.
        PrivateCloudPrintersActivity screen = (PrivateCloudPrintersActivity) addService("Home", server.url("/service?home"));
        AppHost.await("printers", 20000, () -> screen.progressBar.getVisibility() == View.GONE);
        assertEquals("Office", screen.accountName.getText().toString());
        // The other service, picked in the bottom sheet, shows its own printers from the first.
        ListView accounts = screen.findViewById(R.id.accounts_list);
        // Position 1 in the account list is the second service, Home.
        accounts.performItemClick(null, 1, 1);
        AppHost.await("other printers", 20000, () -> screen.progressBar.getVisibility() == View.GONE);
        assertEquals("Home", screen.accountName.getText().toString());
        // 15 rows, then "load more" for the rest, 15 more at a time.
        List<View> rows = rows(screen);
        // FIRST_ROWS printer rows plus one "load more" row.
        assertEquals(PrivateCloudPrintersActivity.FIRST_ROWS + 1, rows.size());
        assertEquals("Lab printer", ((TextView) rows.get(0).findViewById(R.id.printer_name)).getText().toString());
        assertEquals("floor 1", ((TextView) rows.get(0).findViewById(R.id.printer_location)).getText().toString());
        // Traced: at shown 30 there are 31 rows (30 printers plus load more), at shown 45 there
        // are 45 rows with no load-more row, and the loop stops at 60.
        for (int shown = 30; shown <= PRINTERS; shown += 15) {
            rows.get(rows.size() - 1).findViewById(R.id.load_more).performClick();
            int expected = shown;
            // Waits until enough devices have loaded and the progress bar is gone, since rows are
            // only read after the loading ends.
            AppHost.await("more printers", 20000, () -> screen.devices.size() >= expected
                    && screen.progressBar.getVisibility() == View.GONE);
            rows = rows(screen);
            assertEquals(shown < PRINTERS ? shown + 1 : PRINTERS, rows.size());
        }
        // Index PRINTERS - 1 is 44, the last row.
        assertEquals("Printer 45", ((TextView) rows.get(PRINTERS - 1).findViewById(R.id.printer_name)).getText().toString());

        rows.get(0).performClick();
        assertEquals(text(R.string.add_confirmation), dialogMessage());
        AppHost.confirm();
        assertTrue(screen.isFinishing());

        // The print service's discovery now lists it.
        host.startPrintService();
        PrintFramework framework = host.startDiscovery();
        PrinterInfo found = framework.printer("Lab printer");
        assertNotNull(framework.printers.toString(), found);
        assertEquals("floor 1", found.getDescription());
    }

    @Test
    public void printsToACloudPrinterWithARenewedToken() throws Exception {
        PrinterRecord cloudPrinter = addCloudPrinter();
        // The access token stored at sign-in, kept so the test can check it has changed later.
        String signedIn = tokens().name;
        // Later: the token kept at sign-in went with the process and the access token ran out.
        CloudPrinterConnection.TOKEN_CACHE.evictAll();
        server.expireAccessTokens();

        CalnolinPrintService service = host.startPrintService();
        BackendHost.FrameworkClient client = new BackendHost.FrameworkClient();
        PrintJob job = BackendHost.printJob(service, service.generatePrinterId(cloudPrinter.uuid), PrintBackendTest.pdf(1), 1, client);
        int printed = printer.printed().length;
        service.onPrintJobQueued(job);
        // Each poll reads the access token from the job's connection info while the job is still
        // in printJobs, so the last token the job carried is kept.
        AtomicReference<String> carried = new AtomicReference<>();
        AppHost.await("job end", 60000, () -> {
            CalnolinPrintJob queued = service.core.printJobs.get(job.getId().toString());
            if (queued != null) {
                carried.set(queued.connectionInfo.getAccessToken());
            }
            // Stops on completion or on failure, so a failed job ends the wait early and the next
            // assertion prints the states seen.
            return client.states.contains(PrintJobInfo.STATE_COMPLETED) || client.states.contains(PrintJobInfo.STATE_FAILED);
        });

        assertTrue(client.states.toString(), client.states.contains(PrintJobInfo.STATE_COMPLETED));
        assertEquals(printed + 1, printer.printed().length);
        String renewed = tokens().name;
        // The renewed token differs from the first one, and it is the one the job carried.
        assertNotEquals(signedIn, renewed);
        assertEquals(renewed, carried.get());
    }

    @Test
    public void aTokenThatCannotBeRenewedIsSignedInAgain() throws Exception {
        PrinterRecord cloudPrinter = addCloudPrinter();
        CloudPrinterConnection.TOKEN_CACHE.evictAll();
        // With the tokens revoked, renewal fails and the connection has to ask the user to sign in
        // again.
        server.revokeTokens();

        // As the print service opens one for a job on that printer.
        CalnolinPrintService service = host.startPrintService();
        PrinterId id = service.generatePrinterId(cloudPrinter.uuid);
        Connection callback = new Connection();
        // The connection is built directly, as the print service would build one, and reports
        // through the callback.
        CloudPrinterConnection connection = new CloudPrinterConnection(service, service.core.getAddress(id), id, callback);
        AppHost.await("sign-in screen", 20000, () -> shadowOf(host.application).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.application).getNextStartedActivity();
        assertEquals(CloudAuthActivity.class.getName(), intent.getComponent().getClassName());
        // The sign-in screen starts from the application context, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        CloudAuthActivity screen = Robolectric.buildActivity(CloudAuthActivity.class, intent).setup().get();
        // Starts made during setup are discarded, so the request read later is the one the log-in
        // button makes.
        clearStarted(screen);
        screen.dialog.findViewById(R.id.log_in).performClick();
        AppHost.await("sign-in request", 20000, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        signInInBrowser(screen, true);
        // Waits for either outcome, so a failure ends the wait instead of timing out.
        AppHost.await("connection", 20000, () -> callback.info != null || callback.failed);

        assertTrue(screen.isFinishing());
        assertNotNull(callback.info.getAccessToken());
        // The tokens of the new sign-in are stored as well.
        AppHost.await("tokens stored", 20000, () -> callback.info.getAccessToken().equals(tokens().name));
        // The connection targets the URI stored with the printer as extra_uri.
        assertEquals(cloudPrinter.getExtra("extra_uri"), callback.info.getUris().get(0).toString());
        // The service keeps the name the user gave it.
        assertEquals("Office", onIo(() -> database().customServiceDao().find(serviceKey())).accountName);
        connection.close();
        // A service deleted meanwhile leaves nothing to sign in to again.
        CloudRepository.getInstance(host.application).prepareRelogin("deleted").subscribeOn(Schedulers.io())
                .test().await().assertNoValues().assertComplete();
    }

    @Test
    public void servicesAreRenamedAndDeletedWithTheirPrinters() throws Exception {
        addCloudPrinter();
        // A type-2 printer that belongs to no service, so it must survive the service's deletion.
        PrinterRecord local = new PrinterRecord("", printer.address(), 2, "Hall");
        new StoredPrinterStore(host.application).savePrinter(local);

        ManagePrivateServicesActivity screen = Robolectric.buildActivity(ManagePrivateServicesActivity.class).setup().get();
        AppHost.await("services", 20000, () -> screen.progressBar.getVisibility() == View.GONE);
        RecyclerView list = screen.findViewById(R.id.services_list);
        assertEquals(List.of("Office"), names(list));

        // Each row has its own popup menu anchor.
        chooseFromMenu(list.getChildAt(0).findViewById(R.id.menu), R.id.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = rename.findViewById(R.id.rename);
        assertEquals("Office", name.getText().toString());
        name.setText("");
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Head office");
        AppHost.confirm();
        // The rename is saved asynchronously, so the test polls the database.
        AppHost.await("rename", 20000, () -> "Head office".equals(
                onIo(() -> database().customServiceDao().find(serviceKey())).accountName));
        assertEquals(List.of("Head office"), names(list));

        chooseFromMenu(list.getChildAt(0).findViewById(R.id.menu), R.id.delete);
        assertEquals(text(R.string.delete_service_confirmation), dialogMessage());
        AppHost.confirm();
        // The token record disappearing shows that the delete has finished.
        AppHost.await("delete", 20000, () -> tokens() == null);
        assertNull(onIo(() -> database().customServiceDao().find(serviceKey())));
        assertEquals(List.of(), names(list));
        // The service's printers go with it; the others stay.
        assertEquals(List.of(local), new StoredPrinterStore(host.application).loadPrinters());
    }

    // Helpers

    private String serviceKey() {
        // The key that sessions and tokens are looked up by: a fixed prefix joined by an
        // underscore to officeUrl, so it matches only the service added at that URL.
        return "Stand-in cloud print_" + officeUrl();
    }

    /** The service that addCloudPrinter signs in to; a "=" in its URL is kept with the printer. */
    private String officeUrl() {
        return server.url("/service?site=north");
    }

    private AppDatabase database() {
        return AppDatabase.getInstance(host.application);
    }

    private AccountRecord tokens() {
        return onIo(() -> database().accessTokenDao().find(serviceKey()));
    }

    private String text(int id) {
        return host.application.getString(id);
    }

    /** A browser on the device, as AppAuth looks for one. */
    private void installBrowser() {
        // Registers a signed package with an activity that handles browsable VIEW intents for http
        // and https, so AppAuth's browser lookup finds one.
        ShadowPackageManager packages = shadowOf(host.application.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        packages.installPackage(info);
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /** Fills the add-service form and signs in; returns the screen the app opens next. */
    private Activity addService(String name, String url) throws Exception {
        installBrowser();
        ActivityController<AddPrivateCloudServiceActivity> form =
                Robolectric.buildActivity(AddPrivateCloudServiceActivity.class).setup();
        submit(form.get(), name, url);
        // Waits until the form starts AppAuth's activity for a result.
        AppHost.await("sign-in request", 20000, () -> shadowOf(form.get()).peekNextStartedActivityForResult() != null);
        signInInBrowser(form.get(), true);
        // After sign-in the form starts the printers screen and finishes, and that screen is built
        // from the started intent.
        AppHost.await("printers screen", 20000, () -> shadowOf(form.get()).peekNextStartedActivity() != null);
        assertTrue(form.get().isFinishing());
        Intent next = shadowOf(form.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PrivateCloudPrintersActivity.class, next).setup().get();
    }

    /** Signs in to the service and adds its first printer, through the screens. */
    private PrinterRecord addCloudPrinter() throws Exception {
        PrivateCloudPrintersActivity screen = (PrivateCloudPrintersActivity) addService("Office", officeUrl());
        AppHost.await("printers", 20000, () -> screen.progressBar.getVisibility() == View.GONE);
        rows(screen).get(0).performClick();
        AppHost.confirm();
        // Type 5 is the cloud printer type, and the first such record is the one just added.
        return new StoredPrinterStore(host.application).printersByType(5).get(0);
    }

    private static void submit(Activity form, String name, String url) {
        // Starts are cleared so later peeks see only what this submit starts. The login button
        // must be enabled once both fields are filled.
        clearStarted(form);
        ((TextView) form.findViewById(R.id.service_url)).setText(url);
        ((TextView) form.findViewById(R.id.service_name)).setText(name);
        View login = form.findViewById(R.id.login);
        assertTrue(login.isEnabled());
        login.performClick();
    }

    /** Submits the form and returns the message of the dialog that refuses it. */
    private static String refusal(Activity form, String name, String url) throws Exception {
        // The previous dialog is remembered so the wait can spot a new one by identity. Dismissing
        // it afterwards keeps the next refusal's comparison correct.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(form, name, url);
        AppHost.await("refusal", 20000, () -> ShadowDialog.getLatestDialog() != before);
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /**
     * The device's part of a sign-in the screen asked for: AppAuth's activity opens the browser,
     * the browser follows the service's page to the app's redirect (or the user backs out), and
     * the result goes back to the screen.
     */
    private void signInInBrowser(Activity screen, boolean signIn) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen must have started AppAuth's management activity for its result.
        assertEquals(AuthorizationManagementActivity.class.getName(), request.intent.getComponent().getClassName());
        clearStarted(screen);
        ActivityController<AuthorizationManagementActivity> manager =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        Intent browser = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(BROWSER, browser.getPackage());
        // The page opened in the browser must carry the app's client id as its client_id query
        // parameter.
        assertEquals(text(R.string.client_id_printeron_custom_service), browser.getData().getQueryParameter("client_id"));
        // Pausing and stopping the manager acts like the browser coming to the front.
        manager.pause().stop();
        if (signIn) {
            String redirect = onIo(() -> {
                HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getData().toString()).openConnection();
                // Redirects are not followed, so the 302's Location header, the app's redirect
                // URI, is read instead of fetched.
                page.setInstanceFollowRedirects(false);
                assertEquals(302, page.getResponseCode());
                return page.getHeaderField("Location");
            });
            clearStarted(screen);
            // The receiver activity takes the redirect and starts the manager again. The
            // application shadow records that start, and newIntent delivers it to the manager.
            Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create();
            manager.newIntent(shadowOf(host.application).getNextStartedActivity());
        }
        // Resuming makes the manager finish with a result: the response after a sign-in, or a
        // cancellation when the user backed out.
        manager.restart().start().resume();
        assertTrue(manager.get().isFinishing());
        clearStarted(screen);
        // The manager's result code and intent are handed to the screen as its activity result.
        shadowOf(screen).receiveResult(request.intent, shadowOf(manager.get()).getResultCode(),
                shadowOf(manager.get()).getResultIntent());
        AppHost.idle();
    }

    /** Forgets the activities started so far (Robolectric lists each start twice). */
    private static void clearStarted(Activity activity) {
        // Each call removes one recorded start, so the loops drain both queues, and the empty
        // bodies are all they need.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            continue;
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** The printer list's rows, all laid out. */
    private static List<View> rows(PrivateCloudPrintersActivity screen) {
        return layOut(screen.findViewById(R.id.printers_list));
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : layOut(list)) {
            names.add(((TextView) row.findViewById(R.id.service_name)).getText().toString());
        }
        return names;
    }

    private static List<View> layOut(RecyclerView list) {
        // Measuring 1080 wide and 100000 high, both exactly, lets the RecyclerView lay out every
        // row at once, so all 45 printer rows become children instead of only those on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Opens the popup menu at anchor and picks the item. */
    private static void chooseFromMenu(View anchor, int itemId) {
        anchor.performClick();
        // Searches the latest popup window's content for the ListView that holds the menu items.
        ListView items = AppHost.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is read from android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs work off the main thread, where Room allows it. */
    private static <T> T onIo(Callable<T> work) {
        try {
            // Waits at most 20 seconds. A timeout, or any exception thrown by the work, becomes an
            // AssertionError.
            return IO.submit(work).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the connection hands to the print service. */
    private static final class Connection implements CloudPrinterConnection.ConnectionCallback {
        /**
         * Both fields are volatile because the connection sets them on another thread while the
         * test thread polls them.
         */
        volatile PrinterConnectionInfo info;
        volatile boolean failed;

        @Override
        public void onConnected(PrinterConnectionInfo connectionInfo) {
            info = connectionInfo;
        }

        @Override
        public void onFailed() {
            failed = true;
        }
    }
}
