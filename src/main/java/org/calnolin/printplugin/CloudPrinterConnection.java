package org.calnolin.printplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.print.PrinterId;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Arrays;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

import app.auth.AuthResult;
import app.cloud.session.CloudRepository;
import app.cloud.session.TokenExchangeAction;
import app.devices.Device;
import app.paging.PagingController;
import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;
import auth.discovery.ServiceDiscoveryListener;
import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import auth.token.TokenResponse;
import service.oauth.RenewTokenObserver;
import service.oauth.ServiceListPresenter;

public final class CloudPrinterConnection implements ServiceDiscoveryListener, AutoCloseable {
    public static final LruCache<String, CachedToken> TOKEN_CACHE = new LruCache<>(30);
    public final Context context;
    public final String printerAddress;
    public final int printerPort;
    public final ConnectionCallback callback;
    public final PrinterId printerId;
    public final PrinterRecord storedPrinter;
    public String serviceUrl;
    public ServiceListPresenter tokenManager;
    public boolean renewing = false;
    public AuthResult pendingAuth;

    public CloudPrinterConnection(Context context, String printerAddress, PrinterId printerId,
                                  ConnectionCallback callback) {
        this.context = context;
        this.printerAddress = printerAddress;
        this.printerPort = PrintServiceUtil.getPort(printerAddress);
        this.callback = callback;
        this.printerId = printerId;
        this.storedPrinter = new StoredPrinterStore(context)
                .findPrinter(5, printerAddress);
        if (storedPrinter == null) {
            callback.onConnected(buildConnectionInfo(null));
            return;
        }
        serviceUrl = storedPrinter.getExtra("extra_service_url");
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
        tokenManager = new ServiceListPresenter(CloudRepository.getInstance(context),
                new PagingController(context, 30, 30), c7.a.a());
        tokenManager.attach(this);
    }

    public static void cacheToken(String url, String token) {
        Timber.d("caching token for url %s", url);
        TOKEN_CACHE.put(url, new CachedToken(token, System.currentTimeMillis()));
    }

    public PrinterConnectionInfo buildConnectionInfo(String token) {
        ArrayList<Uri> uriList = null;
        if (storedPrinter != null) {
            uriList = new ArrayList<>(
                    Arrays.asList(Uri.parse(storedPrinter.getExtra("extra_uri"))));
        }
        return new PrinterConnectionInfo(printerAddress, printerPort, printerId, token,
                uriList);
    }

    @Override
    public void close() {
        Timber.d("close(), printer id %s", printerId.getLocalId());
        if (tokenManager != null) {
            tokenManager.detach();
            f1.a.a(context)
                    .c(new Intent("close_key"));
        }
    }

    // ServiceDiscoveryListener

    @Override
    public void checkAuthPending() {
        if (pendingAuth == null) {
            callback.onFailed();
            tokenManager.detach();
        }
    }

    @Override
    public void requestTokenRenewal() {
        ServiceListPresenter tokenManager = this.tokenManager;
        ProviderSession session = (ProviderSession) tokenManager.services.get(tokenManager.selectedId);
        if (session == null) {
            throw new IllegalArgumentException("Incorrect Unique Id");
        }
        CloudRepository repository = tokenManager.repository;
        ProviderConfig config = (ProviderConfig) session.getConfig();
        // only a service in the authenticated state (3) can renew its token
        if (config.getStatus() != 3) {
            throw new IllegalArgumentException("Only service with authenticated status canrenew refresh token with accessToken");
        }
        TokenExchangeAction action = new TokenExchangeAction(repository, config, session);
        new j7.b_2(action).d(v7.a.a_4).b(tokenManager.observeScheduler)
                .a(new RenewTokenObserver(tokenManager, session));
    }

    @Override
    public void onAuthResult(AuthResult authResult) {
        String serviceId = authResult.serviceId;
        String url = serviceId.substring(serviceId.indexOf("_") + 1);
        if (url.equals(serviceUrl)) {
            pendingAuth = authResult;
            tokenManager.selectService(serviceId);
        }
    }

    @Override
    public void onPrinterIdle() {
    }

    @Override
    public void onPrinterReady() {
    }

    @Override
    public void onPrinterBusy() {
    }

    @Override
    public void onTokenRenewSuccess(AuthResult data) {
        Timber.d("renew access token success");
        String token = ((TokenResponse) data.data).token;
        cacheToken(serviceUrl, token);
        PrinterConnectionInfo printerConnectionInfo = buildConnectionInfo(token);
        callback.onConnected(printerConnectionInfo);
        tokenManager.detach();
    }

    @Override
    public void onTokenRenewFailure() {
        Timber.d("renew access token failure");
        renewing = true;

        f1.a broadcastManager = f1.a.a(context);
        broadcastManager.b(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                renewing = false;
                if (intent == null) {
                    return;
                }
                int authResultCode = intent.getIntExtra("auth_result", 1);
                String accessToken = intent.getStringExtra("token_key");
                if (authResultCode == 0 && !TextUtils.isEmpty(accessToken)) {
                    cacheToken(serviceUrl, accessToken);
                    callback.onConnected(buildConnectionInfo(accessToken));
                } else {
                    callback.onFailed();
                }
                broadcastManager.d(this);
            }
        }, new IntentFilter("auth_broadcast_filter"));
        context.startActivity(new Intent(context, CloudAuthActivity.class)
                .putExtra("service_id", pendingAuth.serviceId));
        tokenManager.detach();
    }

    @Override
    public void onRenewStarted() {
    }

    @Override
    public void onPrinterError(Device device) {
    }

    @Override
    public void onAuthStarted() {
    }

    @Override
    public void onAuthCancelled() {
    }

    @Override
    public void onConnectionFailed() {
        callback.onFailed();
        tokenManager.detach();
    }

    // Types

    public interface ConnectionCallback {
        void onConnected(PrinterConnectionInfo connectionInfo);

        void onFailed();
    }

    public static final class CachedToken {
        public final String token;
        public final long cachedAtMillis;

        public CachedToken(String token, long cachedAtMillis) {
            this.token = token;
            this.cachedAtMillis = cachedAtMillis;
        }
    }
}
