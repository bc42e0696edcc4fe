package org.calnolin.printplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.print.PrinterId;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calnolin.cloudlibrary.auth.oauth.token.AccessToken;
import org.calnolin.cloudlibrary.data.printer.CloudPrinterInfo;
import org.calnolin.cloudlibrary.data.service.CloudService;
import org.calnolin.cloudlibrary.data.service.ServiceAuth;
import org.calnolin.cloudlibrary.model.CloudServiceInfo;
import org.calnolin.cloudlibrary.paging.PageFetcher;
import org.calnolin.cloudlibrary.oauth.ServiceListPresenter;
import org.calnolin.cloudlibrary.repository.CloudRepository;
import org.calnolin.cloudlibrary.ui.services.ServiceListView;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

/**
 * A class for handling the connections to cloud print servers.
 * Lifecycle: construct --> close
 */
public final class CloudAuthConnection implements AutoCloseable, ServiceListView {

    /**
     * Shared by all connections and keyed by service URL; holds at most 30 entries, dropping the
     * least recently used one when a 31st is added.
     */
    private static final LruCache<String, TokenCacheEntry> tokenCache =
            new LruCache<>(30);
    private ServiceListPresenter tokenClient;

    private String serviceUid;
    private String serviceUrl;
    private CloudServiceInfo authService;
    private PrinterRecord printerRecord;
    private ConnectionCallback callback;
    private PrinterId printerId;
    private Context context;

    /**
     * Constructs an CloudAuthConnection.
     *
     * @param context    Application context, used to access cached cloud settings from the PrinterStore.
     * @param printerUid The Uid of the printer to cloud authenticate with.
     * @param printerId  The printer id if this connection is for a print job.
     * @param cb         The ConnectionCallback to notify about status of connection attempts.
     */
    public CloudAuthConnection(Context context, String printerUid, PrinterId printerId,
                               ConnectionCallback cb) {
        this.context = context;
        serviceUid = printerUid;
        callback = cb;
        this.printerId = printerId;

        PrinterStore printerStore = new PrinterStore(this.context);
        printerRecord = printerStore.findByNameAndType(serviceUid, 5);
        // With no saved record the callback runs inside the constructor with a null token and null
        // addresses, before the caller has the new object.
        if (printerRecord == null) {
            // just notify and return
            callback.onSuccess(buildConnectionInfo(null));
        } else {
            serviceUrl = printerRecord.getExtra("extra_service_url");
            if (serviceUrl == null) {
                // worrying situation: saved auth record with no associated service
                callback.onFailure();
                return;
            }

            // reuse a validated token from the cache if it was cached less than 10 minutes ago,
            // if not then go re-validate against the service
            TokenCacheEntry cachedEntry = tokenCache.get(serviceUrl);
            // 10 * 60 * 1000 = 600000 ms; an entry cached at time t is reused only while now < t +
            // 600000, measured by the wall clock.
            if (cachedEntry != null &&
                    (cachedEntry.cachedAt + 10 * 60 * 1000 > System.currentTimeMillis())) {
                callback.onSuccess(buildConnectionInfo(cachedEntry.token));
            } else {
                // go validate - call back when ready
                tokenClient = new ServiceListPresenter(CloudRepository.getInstance(context),
                        new PageFetcher(context, 30, 30),
                        a.a.a.b.a_2.a());
                // From here the result arrives later through the ServiceListView callbacks below,
                // not from the constructor.
                tokenClient.attachView(this);
            }
        }
    }

    private PrinterConnectionInfo buildConnectionInfo(String token) {
        // The record must hold an "extra_uri" value, since Uri.parse does not accept null. The
        // list has exactly one address.
        List<Uri> addrs = (printerRecord == null) ? null :
                new ArrayList<>(Arrays.asList(
                        Uri.parse(printerRecord.getExtra("extra_uri"))));
        return new PrinterConnectionInfo(serviceUid, printerId, token, addrs);
    }

    /**
     * Cache a fresh new or renewed token for given model
     *
     * @param modelRef the actual model to refer to on token renew or create.
     * @param token    the new token
     */
    public static void cacheToken(String modelRef, String token) {
        Timber.d("caching token for url %s", modelRef);
        // Replaces any entry for the same key and restarts its 10-minute age.
        tokenCache.put(modelRef, new TokenCacheEntry(token, System.currentTimeMillis()));
    }


    /**
     * Cleanup any connections open to the cloud server.
     */
    @Override
    public final void close() {
        Timber.d("close(), printer id %s", printerId == null ? null : printerId.getLocalId());
        // Only the validation path creates tokenClient, so the close broadcast is sent only when
        // that path was taken.
        if (tokenClient != null) {
            tokenClient.reset();
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("close_key"));
        }
    }

    /**
     * Notified about the result of a connection attempt.
     */
    public interface ConnectionCallback {
        void onSuccess(@NonNull PrinterConnectionInfo info);

        void onFailure();
    }

    @Override
    public final void showLoading() {
    }

    @Override
    public final void onPrinterLoaded(CloudPrinterInfo printerInfo) {
    }

    @Override
    public final void onServiceLoaded(CloudServiceInfo service) {
        // match with the printer uid if possible
        if (service.getUrl().equals(serviceUrl)) {
            authService = service;
            tokenClient.selectService(service.id);
        }
    }

    @Override
    public final void hideLoading() {
    }

    @Override
    public final void onTokenRenewed(CloudServiceInfo info) {
        // got a renewed access token - save token val in cache & call back
        Timber.d("renew access token success");
        String tokenValue = ((AccessToken) info.token).value;
        cacheToken(serviceUrl, tokenValue);
        callback.onSuccess(buildConnectionInfo(tokenValue));
        // remove to re-init next time with different printerId associated
        tokenClient.reset();
    }

    @Override
    public final void showEmptyState() {
    }

    @Override
    public final void onServicesLoaded() {
        // Runs after every service has been offered; failure is reported only when none matched
        // serviceUrl.
        if (authService == null) {
            // no matching service was found - callback with failure
            callback.onFailure();
            tokenClient.reset();
        }
    }

    @Override
    public final void onTokenRenewalRequired() {
        ServiceListPresenter presenter = tokenClient;
        // Renewal uses the currently selected service and throws if it is missing or not
        // authenticated.
        CloudService service = presenter.services.get(presenter.currentId);

        if (service == null) {
            throw new IllegalArgumentException("Incorrect Unique Id");
        }

        CloudRepository oauthRepository = presenter.oauthRepository;
        ServiceAuth auth = service.getComponent(ServiceAuth.class);
        if (auth.getStatus() == ServiceAuth.Status.AUTHENTICATED) {
            a.a.a_2.a(oauthRepository.new TokenRenewal(auth, service)).b(a.a.g.a_2.a())
                    .a(presenter.scheduler)
                    .a(presenter.new ServiceObserver(service));
        } else {
            throw new IllegalArgumentException(
                    "Only service with authenticated status can" +
                            "renew refresh token with accessToken");
        }

    }

    @Override
    public final void onError() {
        callback.onFailure();
        tokenClient.reset();
    }

    @Override
    public final void onAuthenticationRequired() {
        // show auth ui - callback if success or failure
        LocalBroadcastManager locBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        // A new receiver is registered per request and removed after the first non-null intent. A
        // missing auth_result defaults to 1, so success needs result 0 and a non-empty token.
        locBroadcastManager.registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            int result = intent.getIntExtra(
                                    "auth_result",
                                    1);
                            String token = intent.getStringExtra(
                                    "token_key");

                            if (result == 0
                                    && !TextUtils.isEmpty(token)) {
                                cacheToken(serviceUrl, token);
                                callback.onSuccess(buildConnectionInfo(token));
                            } else {
                                callback.onFailure();
                            }
                            locBroadcastManager.unregisterReceiver(this);
                        }
                    }
                },
                new IntentFilter("auth_broadcast_filter"));
        Intent authIntent = new Intent(context, CloudAuthActivity.class);
        context.startActivity(authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("service_name", authService.name)
                .putExtra("service_url", authService.getUrl()));
        // The token client is reset right after the auth screen is launched; the outcome comes
        // only through the broadcast above.
        tokenClient.reset();
    }

    @Override
    public final void onTokenRenewalFailed() {
        Timber.d("renew access token failure");
        // A failed renewal removes the selected service.
        tokenClient.removeService(authService.id);
    }

    private static final class TokenCacheEntry {
        String token;
        /**
         * Wall-clock milliseconds at caching time, compared against the 10-minute window.
         */
        long cachedAt;

        TokenCacheEntry(String token, long cachedAt) {
            this.token = token;
            this.cachedAt = cachedAt;
        }
    }
}
