/*
 * Works out the connection details for a printer and attaches an auth token when the printer's
 * stored record names a cloud service. The constructor settles the simple cases at once: no stored
 * record connects without a token, a record without a service URL fails, and a token cached less
 * than ten minutes ago is reused. Otherwise it creates a ServiceListPresenter and listens to it.
 * addService picks the service whose URL matches, onServiceSelected exchanges its token, and
 * onAccessTokenReceived caches the token and connects. onNoAccessToken instead opens a sign-in
 * screen and waits for a local broadcast. TOKEN_CACHE is static and shared by every instance.
 */
package org.calnolin.printplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.print.PrinterId;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

import auth.AuthResult;
import app.cloud.session.CloudRepository;
import app.cloud.session.TokenExchangeAction;
import app.devices.Device;
import app.paging.PagingController;
import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;
import auth.view.ServiceDiscoveryListener;
import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import service.oauth.RenewTokenObserver;
import service.oauth.ServiceListPresenter;

public final class CloudPrinterConnection implements ServiceDiscoveryListener, AutoCloseable {
    /**
     * Holds up to 30 tokens keyed by service URL, each stamped with the time it was cached so the
     * constructor can judge its age.
     */
    public static final LruCache<String, CachedToken> TOKEN_CACHE = new LruCache<>(30);
    public final Context context;
    public final String printerAddress;
    public final int printerPort;
    public final ConnectionCallback callback;
    public final PrinterId printerId;
    public final PrinterRecord storedPrinter;
    public String serviceUrl;
    public ServiceListPresenter tokenManager;
    /**
     * True from onNoAccessToken until the sign-in broadcast arrives.
     */
    public boolean renewing = false;
    /**
     * The service record whose URL matches serviceUrl, set by addService; onServicesLoaded treats
     * its absence as failure, and onNoAccessToken sends its id to the sign-in screen.
     */
    public AuthResult pendingAuth;

    public CloudPrinterConnection(Context context, String printerAddress, PrinterId printerId,
                                  ConnectionCallback callback) {
        this.context = context;
        this.printerAddress = printerAddress;
        this.printerPort = PrintServiceUtil.getPort(printerAddress);
        this.callback = callback;
        this.printerId = printerId;
        // A cloud printer is stored under its uuid, the local id of its PrinterId; the address
        // the callers pass is the stored address once discovery has mapped the uuid to it.
        this.storedPrinter = new StoredPrinterStore(context)
                .findPrinter(5, printerId.getLocalId());
        // With no stored record, the connection is reported at once with a null token and a null
        // URI list, and no presenter is created.
        if (storedPrinter == null) {
            callback.onConnected(buildConnectionInfo(null));
            return;
        }
        serviceUrl = storedPrinter.getExtra("extra_service_url");
        // A record without a service URL cannot be matched to any service, so the attempt ends in
        // onFailed.
        if (serviceUrl == null) {
            callback.onFailed();
            return;
        }
        CachedToken cachedToken = TOKEN_CACHE.get(serviceUrl);
        // a cached token is reused for up to ten minutes
        if (cachedToken != null && (cachedToken.cachedAtMillis + 600000L > System.currentTimeMillis())) {
            callback.onConnected(buildConnectionInfo(cachedToken.token));
            return;
        }
        // From here on the work continues in the listener callbacks below, with the presenter
        // delivering on the main thread.
        tokenManager = new ServiceListPresenter(CloudRepository.getInstance(context),
                new PagingController(context, 30, 30), AndroidSchedulers.mainThread());
        tokenManager.attach(this);
    }

    /**
     * Replaces any earlier entry for the URL, which restarts its ten-minute window.
     */
    public static void cacheToken(String url, String token) {
        Timber.d("caching token for url %s", url);
        TOKEN_CACHE.put(url, new CachedToken(token, System.currentTimeMillis()));
    }

    /**
     * The URI list holds one URI parsed from the record's extra_uri, or is null when there is no
     * stored record; the token may also be null.
     */
    public PrinterConnectionInfo buildConnectionInfo(String token) {
        ArrayList<Uri> uriList = null;
        if (storedPrinter != null) {
            uriList = new ArrayList<>(
                    Arrays.asList(Uri.parse(storedPrinter.getExtra("extra_uri"))));
        }
        return new PrinterConnectionInfo(printerAddress, printerPort, printerId, token,
                uriList);
    }

    /**
     * Only a connection that reached token renewal has a presenter; closing such a connection
     * detaches it and broadcasts close_key, while other connections only log.
     */
    @Override
    public void close() {
        Timber.d("close(), printer id %s", printerId.getLocalId());
        if (tokenManager != null) {
            tokenManager.detach();
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("close_key"));
        }
    }

    // ServiceDiscoveryListener

    @Override
    public void onServicesLoaded() {
        // Once the service list has loaded, a null pendingAuth means no service matched
        // serviceUrl, so the attempt fails and the presenter is released.
        if (pendingAuth == null) {
            callback.onFailed();
            tokenManager.detach();
        }
    }

    /**
     * Renews the selected service's token: it looks the session up by selectedId, requires both a
     * session and the authenticated level, then runs the exchange on the io scheduler and delivers
     * the result to a RenewTokenObserver on the presenter's scheduler.
     */
    @Override
    public void onServiceSelected() {
        ServiceListPresenter tokenManager = this.tokenManager;
        ProviderSession session = tokenManager.servicesById.get(tokenManager.selectedId);
        if (session == null) {
            throw new IllegalArgumentException("Incorrect Unique Id");
        }
        CloudRepository repository = tokenManager.repository;
        ProviderConfig config = (ProviderConfig) session.getConfig();
        // only a service in the authenticated state (3) can renew its token
        if (config.completionLevel() != 3) {
            throw new IllegalArgumentException("Only service with authenticated status canrenew refresh token with accessToken");
        }
        TokenExchangeAction action = new TokenExchangeAction(repository, config, session);
        Completable.create(action).subscribeOn(Schedulers.io()).observeOn(tokenManager.scheduler)
                .subscribe(new RenewTokenObserver(tokenManager, session));
    }

    /**
     * The URL is the part of the service id after its first underscore, so "a_b_c" yields "b_c";
     * with no underscore, indexOf returns -1 and the whole id is compared. Only the matching
     * service is remembered and selected.
     */
    @Override
    public void addService(AuthResult authResult) {
        String serviceId = authResult.uniqueId;
        String url = serviceId.substring(serviceId.indexOf("_") + 1);
        if (url.equals(serviceUrl)) {
            pendingAuth = authResult;
            tokenManager.selectService(serviceId);
        }
    }

    @Override
    public void onDeviceSearchComplete() {
    }

    @Override
    public void onDeviceSearchError() {
    }

    @Override
    public void onAuthComplete() {
    }

    /**
     * The token is the clientSecret of the nested auth data. Caching it lets later connections to
     * the same service skip renewal for ten minutes.
     */
    @Override
    public void onAccessTokenReceived(AuthResult data) {
        Timber.d("renew access token success");
        String token = ((auth.token.AuthResult) data.authData).clientSecret;
        cacheToken(serviceUrl, token);
        PrinterConnectionInfo printerConnectionInfo = buildConnectionInfo(token);
        callback.onConnected(printerConnectionInfo);
        tokenManager.detach();
    }

    /**
     * Falls back to interactive sign-in. The receiver is registered before the activity starts so
     * that its reply cannot be missed, and it handles one broadcast and then unregisters itself.
     */
    @Override
    public void onNoAccessToken() {
        Timber.d("renew access token failure");
        renewing = true;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                renewing = false;
                if (intent == null) {
                    return;
                }
                // A missing result code defaults to 1, so success needs an explicit 0 together
                // with a non-empty token.
                int authResultCode = intent.getIntExtra("auth_result", 1);
                String accessToken = intent.getStringExtra("token_key");
                if (authResultCode == 0 && !TextUtils.isEmpty(accessToken)) {
                    cacheToken(serviceUrl, accessToken);
                    callback.onConnected(buildConnectionInfo(accessToken));
                } else {
                    callback.onFailed();
                }
                broadcastManager.unregisterReceiver(this);
            }
        }, new IntentFilter("auth_broadcast_filter"));
        // The context may be the print service: the sign-in screen then needs a task of its own.
        context.startActivity(new Intent(context, CloudAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("service_id", pendingAuth.uniqueId));
        // The presenter is released right away; the outcome arrives through the receiver instead.
        tokenManager.detach();
    }

    @Override
    public void onServiceRemoved() {
    }

    @Override
    public void addDevice(Device device) {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void onServiceSelectionFailed() {
        callback.onFailed();
        tokenManager.detach();
    }

    // Types

    public interface ConnectionCallback {
        void onConnected(PrinterConnectionInfo connectionInfo);

        void onFailed();
    }

    /**
     * A token paired with the System.currentTimeMillis value at which it was cached.
     */
    public static final class CachedToken {
        public final String token;
        public final long cachedAtMillis;

        public CachedToken(String token, long cachedAtMillis) {
            this.token = token;
            this.cachedAtMillis = cachedAtMillis;
        }
    }
}
