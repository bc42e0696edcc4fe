package service.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.cloud.session.CloudRepository;
import app.cloud.session.RemoveCredentialAction;
import app.cloud.session.SaveSessionAction;
import app.cloud.session.TokenExchangeAction;
import app.devices.Device;
import app.network.StringFetcher;
import app.paging.PagingController;
import auth.AuthResult;
import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import auth.token.AuthRequest;
import auth.view.ServiceDiscoveryListener;
import authcallback.AuthCallbacks;
import authcallback.AuthErrorType;
import cloudserver.CloudServer;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.calnolin.cloudlibrary.storage.AppDatabase;
import org.calnolin.printplugin.R;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import records.AccountRecord;
import records.SessionInfo;

/**
 * The private cloud jobs below the screens, against the stand-in service of stubs/cloud-server:
 * add a service (AuthFlow.login) and its refusals, the sign-in stored in Room, list / rename /
 * delete, paging through the printers and a token renewed through AppAuth.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCloudTest {
    private static final String REDIRECT = "org.calnolin.printplugin:/oauth2redirect";
    private static final int PRINTERS = 45;
    private static CloudServer server;

    private Context context;
    private CloudRepository repository;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            List<String> printers = new ArrayList<>();
            for (int i = 1; i <= PRINTERS; i++) {
                printers.add("Printer " + i + "=ipp://127.0.0.1:8631/ipp/print/" + i);
            }
            server = new CloudServer(0, printers);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        // A new application per test: the singletons must not keep the last one's database.
        AppDatabase.INSTANCE = null;
        CloudRepository.instance = null;
        StringFetcher.queue = null;
        context = RuntimeEnvironment.getApplication();
        repository = CloudRepository.getInstance(context);
    }

    @After
    public void tearDown() {
        repository.database.close();
        if (StringFetcher.queue != null) {
            StringFetcher.queue.stop();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        server = null;
    }

    @Test
    public void addServiceAsksForAuthorization() {
        AuthView view = new AuthView();
        new AuthFlow(view, repository, AndroidSchedulers.mainThread()).login("Office", server.serviceUrl());
        waitFor(() -> view.request != null || !view.errors.isEmpty());

        assertEquals(List.of(), view.errors);
        assertEquals(2, view.request.flowType);
        assertEquals(server.url("/authorize"), view.request.authorizationUrl);
        assertEquals(server.url("/token"), view.request.tokenUrl);
        assertEquals(context.getString(R.string.client_id_printeron_custom_service), view.request.clientId);
    }

    @Test
    public void addServiceRefusals() throws Exception {
        assertEquals(AuthErrorType.EMPTY_URL, loginError("Office", ""));
        assertEquals(AuthErrorType.EMPTY_NAME, loginError("", server.serviceUrl()));
        assertEquals(AuthErrorType.SERVICE_NOT_SUPPORTED, loginError("Plain", server.url("/service/plain")));
        assertEquals(AuthErrorType.SERVER_ERROR, loginError("Missing", server.url("/nothing")));

        signIn("Office");
        assertEquals(AuthErrorType.NAME_ALREADY_EXISTS, loginError("Office", server.url("/service?copy")));
        assertEquals(AuthErrorType.URL_ALREADY_EXISTS, loginError("Home", server.serviceUrl()));
        // The screens pick their messages by these ordinals.
        assertEquals(8, AuthErrorType.NAME_ALREADY_EXISTS.ordinal());
        assertEquals(9, AuthErrorType.URL_ALREADY_EXISTS.ordinal());
    }

    @Test
    public void signInStoresServiceAndTokens() throws Exception {
        String[] tokens = signIn("Office");

        SessionInfo session = onIo(() -> repository.database.customServiceDao().find(serviceKey()));
        assertEquals("Office", session.accountName);
        assertEquals(server.serviceUrl(), session.token);
        AccountRecord record = onIo(() -> repository.database.accessTokenDao().find(serviceKey()));
        assertEquals(tokens[0], record.name);
        assertEquals(tokens[1], record.value);
    }

    @Test
    public void listRenameAndDeleteServices() throws Exception {
        String[] tokens = signIn("Office");
        ListView view = new ListView();
        ServiceListPresenter presenter = presenter();
        presenter.attach(view);
        waitFor(() -> view.events.contains("loaded"));
        assertEquals(1, view.services.size());
        AuthResult service = view.services.get(0);
        assertEquals("Office", service.name);
        assertEquals(serviceKey(), service.uniqueId);
        assertEquals(tokens[0], ((auth.token.AuthResult) service.authData).clientSecret);

        // As the rename dialog does it.
        Completable.create(new RemoveCredentialAction(repository, service.uniqueId, "Head office"))
                .subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(new OnAuthCompleteAction(presenter, service.uniqueId));
        waitFor(() -> view.events.contains("renamed"));
        assertEquals("Head office", onIo(() -> repository.database.customServiceDao().find(serviceKey())).accountName);

        // As the delete dialog does it.
        Completable.create(new SaveSessionAction(repository, service.uniqueId))
                .subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(new RemoveServiceAction(presenter, service.uniqueId));
        waitFor(() -> view.events.contains("removed"));
        assertNull(presenter.pendingById.get(service.uniqueId));
        assertNull(onIo(() -> repository.database.customServiceDao().find(serviceKey())));
        assertNull(onIo(() -> repository.database.accessTokenDao().find(serviceKey())));
    }

    @Test
    public void pagesThroughTheServicePrinters() throws Exception {
        String[] tokens = signIn("Office");
        ListView view = new ListView();
        ServiceListPresenter presenter = presenter();
        selectService(presenter, view);

        ProviderSession session = presenter.servicesById.get(presenter.selectedId);
        String url = session.findFirstUrl();
        assertEquals(server.url("/devices"), url);
        // A wrong token finds nothing.
        assertEquals(0, search(presenter, view, url, "wrong").size());

        List<Device> first = search(presenter, view, url, tokens[0]);
        assertEquals(30, first.size());
        assertEquals("ipp://127.0.0.1:8631/ipp/print/1", first.get(0).printer.links.get(0).href);
        // "Load more" drains the rest of the loaded pages.
        view.devices.clear();
        view.events.clear();
        presenter.discovery.discover().subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(presenter.listener);
        waitFor(() -> view.events.contains("searched"));
        assertEquals(PRINTERS - 30, view.devices.size());
        assertEquals("ipp://127.0.0.1:8631/ipp/print/45", view.devices.get(PRINTERS - 31).printer.links.get(0).href);
    }

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        String[] tokens = signIn("Office");
        server.expireAccessTokens();
        ListView view = new ListView();
        ServiceListPresenter presenter = presenter();
        selectService(presenter, view);
        ProviderSession session = presenter.servicesById.get(presenter.selectedId);
        assertEquals(0, search(presenter, view, session.findFirstUrl(), tokens[0]).size());

        // As the print connection does it once a service is selected.
        ProviderConfig config = (ProviderConfig) session.getConfig();
        Completable.create(new TokenExchangeAction(repository, config, session))
                .subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(new RenewTokenObserver(presenter, session));
        waitFor(() -> view.renewed != null || view.events.contains("noToken"));

        String access = ((auth.token.AuthResult) view.renewed.authData).clientSecret;
        assertNotEquals(tokens[0], access);
        AccountRecord record = onIo(() -> repository.database.accessTokenDao().find(serviceKey()));
        assertEquals(access, record.name);
        assertEquals(config.redirectUri, record.value);
        assertEquals(30, search(presenter, view, session.findFirstUrl(), access).size());

        // The old refresh token was used up: the service refuses it and the view hears of it.
        config.redirectUri = tokens[1];
        Completable.create(new TokenExchangeAction(repository, config, session))
                .subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(new RenewTokenObserver(presenter, session));
        waitFor(() -> view.events.contains("noToken"));
    }

    // Helpers

    private String serviceKey() {
        return "Stand-in cloud print_" + server.serviceUrl();
    }

    private ServiceListPresenter presenter() {
        return new ServiceListPresenter(repository, new PagingController(context, 30, 60),
                AndroidSchedulers.mainThread());
    }

    private AuthErrorType loginError(String name, String url) {
        AuthView view = new AuthView();
        new AuthFlow(view, repository, AndroidSchedulers.mainThread()).login(name, url);
        waitFor(() -> view.request != null || !view.errors.isEmpty());
        assertNull(view.request);
        return view.errors.get(0);
    }

    /** Adds the service, does the browser's part of the sign-in and returns the tokens stored. */
    private String[] signIn(String name) throws Exception {
        AuthView view = new AuthView();
        AuthFlow flow = new AuthFlow(view, repository, AndroidSchedulers.mainThread());
        flow.login(name, server.serviceUrl());
        waitFor(() -> view.request != null || !view.errors.isEmpty());
        AuthRequest request = view.request;
        assertNotNull(request);

        // The browser: the service's sign-in answers with a redirect carrying the code.
        String location = onIo(() -> {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(request.authorizationUrl
                    + "?response_type=code&state=s&client_id=" + encode(request.clientId)
                    + "&redirect_uri=" + encode(REDIRECT)).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            return connection.getHeaderField("Location");
        });
        String code = Uri.parse(location).getQueryParameter("code");

        // The app's part: AppAuth exchanges the code, then AuthFlow stores the result.
        TokenRequest tokenRequest = new TokenRequest.Builder(new AuthorizationServiceConfiguration(
                Uri.parse(request.authorizationUrl), Uri.parse(request.tokenUrl)), request.clientId)
                .setAuthorizationCode(code).setRedirectUri(Uri.parse(REDIRECT)).build();
        AtomicReference<TokenResponse> response = new AtomicReference<>();
        AuthorizationService service = new AuthorizationService(context);
        service.performTokenRequest(tokenRequest, (tokens, error) -> response.set(tokens));
        waitFor(() -> response.get() != null);
        service.dispose();
        flow.completeAuthorization(new auth.token.AuthResult(response.get().accessToken, response.get().refreshToken));
        waitFor(() -> onIo(() -> repository.database.accessTokenDao().find(serviceKey())) != null
                && onIo(() -> repository.database.customServiceDao().find(serviceKey())) != null);
        return new String[] {response.get().accessToken, response.get().refreshToken};
    }

    private void selectService(ServiceListPresenter presenter, ListView view) {
        presenter.attach(view);
        waitFor(() -> view.events.contains("loaded"));
        presenter.selectService(view.services.get(0).uniqueId);
        waitFor(() -> view.events.contains("selected") || view.events.contains("selectionFailed"));
        assertTrue(view.events.contains("selected"));
    }

    /** A new device search, as the printers screen starts one, and its first poll. */
    private List<Device> search(ServiceListPresenter presenter, ListView view, String url, String token) {
        view.devices.clear();
        view.events.clear();
        presenter.discovery.reset();
        presenter.discovery.urls.add(url);
        presenter.discovery.headers.put(url, token);
        presenter.discovery.discover().subscribeOn(Schedulers.io()).observeOn(presenter.scheduler)
                .subscribe(presenter.listener);
        waitFor(() -> view.events.contains("searched"));
        return new ArrayList<>(view.devices);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static <T> T onIo(Callable<T> work) {
        try {
            return Executors.newSingleThreadExecutor().submit(work).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper's work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            java.util.concurrent.locks.LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(2));
        }
    }

    static final class AuthView implements AuthCallbacks {
        final List<AuthErrorType> errors = new CopyOnWriteArrayList<>();
        volatile AuthRequest request;

        @Override
        public void onError(AuthErrorType type) {
            errors.add(type);
        }

        @Override
        public void onAuthRequest(AuthRequest request) {
            this.request = request;
        }
    }

    static final class ListView implements ServiceDiscoveryListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<AuthResult> services = new CopyOnWriteArrayList<>();
        final List<Device> devices = new CopyOnWriteArrayList<>();
        volatile AuthResult renewed;

        @Override public void addService(AuthResult service) { services.add(service); }
        @Override public void onServicesLoaded() { events.add("loaded"); }
        @Override public void onServiceSelected() { events.add("selected"); }
        @Override public void onServiceSelectionFailed() { events.add("selectionFailed"); }
        @Override public void onAccessTokenReceived(AuthResult service) { renewed = service; }
        @Override public void onNoAccessToken() { events.add("noToken"); }
        @Override public void addDevice(Device device) { devices.add(device); }
        @Override public void onDeviceSearchComplete() { events.add("searched"); }
        @Override public void onDeviceSearchError() { events.add("searchError"); }
        @Override public void onAuthComplete() { events.add("renamed"); }
        @Override public void onServiceRemoved() { events.add("removed"); }
        @Override public void showLoading() { }
    }
}
