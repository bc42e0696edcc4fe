package org.calnolin.printservice;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.print.PrinterId;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.util.SafeCloseable;

import timber.log.Timber;

/**
 * A facade that represents a connection (binding) to the print service.
 */
public class Wprint implements SafeCloseable {
    /**
     * Binds to WprintService in the constructor. Until the binding connects, requests are queued
     * in pendingRequests. After a disconnect or close(), new requests are dropped, and listeners
     * get onFailure(null).
     */
    public final Context context;
    public final OnDisconnectListener disconnectListener;

    /**
     * Guarded by this object's monitor. The queue is filled only while serviceMessenger is null
     * and disconnected is false.
     */
    public final ArrayList<Request> pendingRequests = new ArrayList<>();
    /**
     * Each request with a listener gets its own ServiceHandler as key. The entry lives until the
     * listener's onResponse returns true, remove() is called, or close() clears the map.
     */
    public final HashMap<Handler, OnResponseListener> responseListeners = new HashMap<>();

    public ServiceConnection serviceConnection;
    public Messenger serviceMessenger;
    public WprintService service;
    public boolean disconnected = false;

    public Wprint(@NonNull Context context) {
        this(context, null);
    }

    public Wprint(@NonNull Context context, @Nullable OnDisconnectListener disconnectListener) {
        this.context = context;
        this.disconnectListener = disconnectListener;

        // The connection object must exist before bindService, because close() and
        // onServiceDisconnected test it for null.
        serviceConnection = new InternalServiceConnection();

        Intent serviceIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE",
                null,
                context,
                WprintService.class
        );

        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Create a connection to the print service.
     *
     * @see WprintService
     *
     * @param context context
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Deprecated
    public Wprint(@NonNull Context context, int version, @Nullable OnDisconnectListener disconnectListener) {
        // The version argument is ignored.
        this(context, disconnectListener);
    }

    public interface OnDisconnectListener {
        void onDisconnect();
    }

    public class InternalServiceConnection implements ServiceConnection {
        /**
         * Queued requests are replayed in the order they were added. They are sent under the same
         * lock that sendRequest and sendMessage take, so no new request can jump ahead of them.
         */
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            WprintService.WprintServiceBinder binder = (WprintService.WprintServiceBinder)iBinder;

            // send any pending requests
            synchronized (Wprint.this) {
                service = binder.getService();
                serviceMessenger = binder.getServiceMessenger();
                for (Request request : pendingRequests) {
                    Intent intent = request.intent;
                    // A request carries either a listener or a reply Messenger, never both. The
                    // listener decides which send path rebuilds it.
                    if (request.listener != null) {
                        sendRequest(intent, request.listener);
                    } else {
                        sendMessage(request.replyTo, intent);
                    }
                }
                pendingRequests.clear();
            }
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // Setting disconnected before clearing the messenger keeps later sends from being
            // queued forever.
            synchronized (Wprint.this) {
                disconnected = true;
                serviceMessenger = null;
                service = null;
            }
            if (disconnectListener != null) {
                disconnectListener.onDisconnect();
            }

            // Unbound here and cleared so a later close() does not try to unbind again.
            synchronized (Wprint.this) {
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                }
                serviceConnection = null;
            }

            Timber.w("Service disconnected unexpectedly");
        }
    }

    public final class Request {
        public final Intent intent;
        public final OnResponseListener listener;
        public final Messenger replyTo;

        public Request(Intent intent, OnResponseListener listener) {
            this.intent = intent;
            this.listener = listener;
            this.replyTo = null;
        }

        public Request(Intent intent, Messenger replyTo) {
            this.intent = intent;
            this.listener = null;
            this.replyTo = replyTo;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (serviceConnection != null) {
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    Timber.e(e, "error while unbinding from wprint");
                }
                serviceConnection = null;
                pendingRequests.clear();
                responseListeners.clear();
            }
            // After close(), any send fails or is dropped instead of being queued.
            serviceMessenger = null;
            disconnected = true;
        }
    }

    /**
     * Get the capabilities of a printer.
     *
     * @param connectionInfo Information about the printer
     * @param listener The result of this query (or null)
     */
    public void getPrinterCapabilities(
            @NonNull PrinterConnectionInfo connectionInfo,
            @Nullable OnResponseListener listener) {
        PrinterId printerId = connectionInfo.getPrinterId();

        Intent intent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")
                .putExtra("printer-address", connectionInfo.getAddress())
                .putExtra("printer-port-number", connectionInfo.getPort())
                .putExtra("authentication-token", connectionInfo.getAccessToken())
                .putParcelableArrayListExtra("printer-uris", connectionInfo.getUris());

        // Without a PrinterId, neither the local id nor the capabilities cache key is sent. The
        // local id doubles as the cache key.
        if (printerId != null) {
            intent.putExtra("printer-local-id", printerId.getLocalId());
            intent.putExtra("capabilities-cache-key", printerId.getLocalId());
        }

        sendRequest(intent, listener);
    }

    /**
     * Register to receive status messages.
     */
    public void registerStatusReceiver(@Nullable final OnResponseListener listener) {
        sendActionForResponse("org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER", listener);
    }

    /**
     * Register to receive a request for credentials.
     */
    public void setCredentialsHandler(@Nullable final OnResponseListener listener) {
        sendActionForResponse("org.androidprinting.intent.ACTION_REGISTER_CREDENTIALS_HANDLER", listener);
    }

    /**
     * Register to receive requests to validate certificates.
     */
    public void setValidateCertificateHandler(@Nullable final OnResponseListener listener) {
        sendActionForResponse("org.androidprinting.intent.ACTION_REGISTER_VALIDATE_CERTIFICATE_HANDLER", listener);
    }

    /**
     * Register to receive a request for policy.
     */
    public void setPolicyHandler(@Nullable final OnResponseListener listener) {
        sendActionForResponse("org.androidprinting.intent.ACTION_REGISTER_POLICY_HANDLER", listener);
    }

    /**
     * Get cached credentials for printer.
     *
     * Note, this method sends result in an intent, which is received by the
     * listener.
     */
    public void getCachedAuthenticationCredentials(
            @NonNull String uri,
            @Nullable final OnResponseListener listener) {
        sendRequest(new Intent("org.androidprinting.intent.ACTION_GET_CACHED_CREDENTIALS").
                        putExtra("authentication-hostname", PrintServiceUtil.getIpAndPath(uri)),
                listener
        );
    }

    /**
     * Notify service that the policy has been accepted.
     */
    public void acceptPolicy() {
        sendAction("org.androidprinting.intent.ACTION_PRINT_SERVICE_ACCEPT_PRINT_POLICY");
    }

    /**
     * Send credentials
     */
    public void sendCredentialsResponse(
            @NonNull String credentials,
            @NonNull String uri) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_RESPONSE_CREDENTIALS").
                putExtra("authentication-userpass", credentials).
                putExtra("authentication-hostname", PrintServiceUtil.getIpAndPath(uri)));
    }

    /**
     * Send validate certificate result
     */
    public void setValidateCertificateResponse(@NonNull String printerLocalId,
                                               int result ) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_RESPONSE_VALIDATE_CERTIFICATE").
                putExtra("response_validate_certificate", result).
                putExtra("printer-local-id", printerLocalId));
    }

    /**
     * Set the default job options.
     *
     * @param options              The default job options.
     */
    public void setDefaultJobOptions(String options) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_PRINT_SERVICE_SET_OPTIONS")
                .putExtra("ssl", options));
    }

    /**
     * Set print policy listener mode.
     *
     * @param policy              true means set the mode
     *                            false means set the mode to normal
     */
    public void setPolicyListener(boolean policy) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_PRINT_SERVICE_NULL_PRINT_POLICY_LISTENER")
                .putExtra("policy-listener", policy));
    }

    /**
     * Update local printer cache.
     */
    public void updateCachedPrinterInfo(@NonNull Bundle printerInfo,
                                        @Nullable OnResponseListener listener) {
        sendRequest(new Intent("org.androidprinting.intent.ACTION_UPDATE_INFO_CACHE").putExtras(printerInfo),
                listener);
    }

    /**
     * Send a print job request.
     */
    public void sendPrintJobRequest(Intent print, OnResponseListener listener) {
        // A copy is sent with its action replaced, so the caller's intent keeps its own action.
        Intent intent = new Intent(print)
                .setAction("org.androidprinting.intent.ACTION_PRINT");

        sendRequest(intent, listener);
    }

    /**
     * Cancel a print job.
     */
    public void cancelPrintJobRequest(String printJobHandle, OnResponseListener listener) {
        sendRequest(new Intent("org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")
                .putExtra("print-job-handle", printJobHandle), listener);
    }

    /**
     * Clear the cached printer info.
     */
    public void clearPrinterInfoCache() {
        sendAction("org.androidprinting.intent.ACTION_CLEAR_INFO_CACHE");
    }

    /**
     * Clear the cached printer URIs.
     */
    public void clearPrinterUris() {
        sendAction("org.androidprinting.intent.ACTION_CLEAR_URIS_CACHE");
    }

    /**
     * Unregister status receiver
     */
    public void unregisterStatusReceiver() {
        sendAction("org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER");
    }

    /**
     * Start monitoring a printer's status. Status will be sent to the handler passed in.
     */
    public void startMonitoringPrinterStatus(Bundle printerInfo, Messenger handler) {
        sendMessage(handler, new Intent("org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS")
                .putExtras(printerInfo));
    }

    /**
     * Stop monitoring a printer's status.
     */
    public void stopMonitoringPrinterStatus(String address, Messenger handler) {
        sendMessage(handler,
                new Intent("org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS")
                        .putExtra("printer-address", address));
    }

    /**
     * Start discovery. Discovered devices will be sent to the handler passed in.
     *
     * @param user the target user
     * @param discoveryHandler the handler to which discovery results should be sent
     * @param sslSetting the SSL setting for discovery
     */
    public void startDiscovery(Uri user,
                               Messenger discoveryHandler,
                               Boolean sslSetting) {
        sendMessage(discoveryHandler, new Intent(
                "org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY",
                user)
                .putExtra("device.discovery.ssl_setting", sslSetting));
    }


    /**
     * Enhancement to startDiscovery method. Adds the discovery method parameter.
     *
     * @param user the target user
     * @param discoveryHandler the handler to which discovery results should be sent
     * @param sslSetting the SSL setting for discovery
     * @param method discovery method
     */
    @SuppressLint("WrongConstant")
    public void startDiscovery(Uri user, Messenger discoveryHandler, Boolean sslSetting, int method) {
        Intent intent = new Intent("org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY", user);
        intent.putExtra("device.discovery.ssl_setting", sslSetting);
        intent.putExtra("device.discovery.method", method);
        sendMessage(discoveryHandler, intent);
    }

    /**
     * Start p2p discovery.
     *
     * @param user                  the target user
     * @param multicastNetworkIfcs  the network interface to use for multicast
     * @param discoveryHandler      the handler to which discovery results should be sent
     */
    public void startP2pDiscovery(
            Uri user,
            String multicastNetworkIfcs,
            Messenger discoveryHandler) {

        // Delegates with discovery method 1.
        startP2pDiscovery(
                user,
                multicastNetworkIfcs,
                discoveryHandler,
                1
        );
    }

    /**
     * Enhancement to startP2pDiscovery method. Adds the discovery method parameter.
     *
     * @param user                  the target user
     * @param multicastNetworkIfcs  the network interface to use for multicast
     * @param discoveryHandler      the handler to which discovery results should be sent
     * @param method                discovery method
     */
    @SuppressLint("WrongConstant")
    public void startP2pDiscovery(
            Uri user,
            String multicastNetworkIfcs,
            Messenger discoveryHandler,
            int method) {
        Intent intent = new Intent("org.androidprinting.intent.ACTION_START_P2P_DEVICE_DISCOVERY", user)
                .putExtra("multicast-network-ifc", multicastNetworkIfcs);
        intent.putExtra("device.discovery.method", method);
        sendMessage(discoveryHandler, intent);
    }

    /**
     * Stop p2p discovery.
     *
     * @param user the target user
     */
    public void stopP2pDiscovery(Uri user) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_STOP_P2P_DEVICE_DISCOVERY", user));
    }


    /**
     * Stop discovery.
     *
     * @param user the target user
     * @param discoveryHandler the handler
     */
    public void stopDiscovery(Uri user, Messenger discoveryHandler) {
        sendMessage(discoveryHandler, new Intent(
                "org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY",
                user));
    }

    /**
     * Start BLE discovery.
     *
     * @param user the target user
     * @param discoveryHandler the handler to which discovery results should be sent
     */
    public void startBleDiscovery(Uri user, Messenger discoveryHandler) {
        sendMessage(discoveryHandler, new Intent(
                "org.androidprinting.intent.ACTION_START_BLE_DEVICE_DISCOVERY",
                user));
    }

    /**
     * Stop BLE discovery.
     *
     * @param user the target user
     */
    public void stopBleDiscovery(Uri user) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_STOP_BLE_DEVICE_DISCOVERY",
                               user));
    }

    /**
     * Remove listeners from response map.
     * @param listener the listener to remove
     */
    public void remove(OnResponseListener listener) {
        // Removes every entry whose value is this exact listener instance. An equal but distinct
        // listener is not matched.
        synchronized (this) {
            for( Iterator<Map.Entry<Handler, OnResponseListener>> it = responseListeners.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Handler, OnResponseListener> entry = it.next();
                if (listener == entry.getValue()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns true if the given printer supports SSL printing.
     *
     * @param uuid the printer UUID.
     * @return true if SSL printing is supported.
     */
    public boolean isSslSupported(String uuid) {
        // Returns false while the service is not bound. Lookup uses the normalized UUID from
        // getValidUuid.
        if (service != null) {
            DiscoveryPrinterInfo info = service.discoveredPrinters.get(PrintServiceUtil.getValidUuid(uuid));
            return info != null && info.getSecureUri() != null;
        }
        else {
            return false;
        }
    }

    /**
     * Holds Wprint weakly so that a reply still queued on the looper does not keep a closed or
     * abandoned Wprint alive.
     */
    public static class ServiceHandler extends Handler {
        public final WeakReference<Wprint> wprintRef;

        public ServiceHandler(Wprint wprint) {
            super();
            this.wprintRef = new WeakReference<>(wprint);
        }

        @Override public void handleMessage(Message message) {
            Wprint aPrint = wprintRef.get();
            if (aPrint == null) {
                return;
            }

            Object obj;
            // Only messages whose obj is an Intent are handled. Anything else is ignored.
            if (message == null || !((obj = message.obj) instanceof Intent)) {
                return;
            }

            Intent intent = (Intent) obj;
            synchronized (aPrint) {
                // A missing entry means the listener was already removed or close() ran, so late
                // replies are dropped.
                OnResponseListener listener = aPrint.responseListeners.get(this);
                if (listener == null) {
                    return;
                } else if ("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR".equals(intent.getAction())) {
                    // An error reply calls onFailure but keeps the listener registered. Only
                    // onResponse returning true unregisters it.
                    listener.onFailure(intent);
                } else {
                    if (listener.onResponse(intent)) {
                        aPrint.responseListeners.remove(this);
                    }
                }
            }
        }
    }

    /**
     * Send a request to the wprint service; the response is delivered to the listener
     * on the main thread.
     */
    public synchronized void sendRequest(
            final Intent intent,
            @Nullable final OnResponseListener listener) {
        // Without a listener, this is a one-way send with no reply Messenger.
        if (listener == null) {
            sendIntent(intent);
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            // Requests with a listener are re-posted to the main thread. There, the ServiceHandler
            // created below binds to the main looper, so replies arrive on the main thread. A
            // thread with no looper could not create it.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    sendRequest(intent, listener);
                }
            });
        } else {
            // Before the service connects, the request waits in pendingRequests. After a
            // disconnect, the listener fails immediately with a null intent.
            if (serviceMessenger == null) {
                if (disconnected) {
                    Timber.w("Cannot send message %s (no service)", intent.getAction());
                    listener.onFailure(null);
                } else {
                    pendingRequests.add(new Request(intent, listener));
                }
            } else {
                // what is 0 and obj is the Intent. ServiceHandler only accepts replies whose obj
                // is an Intent.
                Message message = Message.obtain(null, 0, intent);

                ServiceHandler serviceHandler = new ServiceHandler(this);
                // The listener is registered before sending, so a fast reply always finds it.
                responseListeners.put(serviceHandler, listener);
                message.replyTo = new Messenger(serviceHandler);

                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    Timber.w(e, "Couldn't send message");
                    listener.onFailure(null);
                    // A failed send reports onFailure(null) and drops the mapping, so this handler
                    // receives nothing further.
                    responseListeners.remove(serviceHandler);
                }
            }
        }
    }

    public synchronized void sendIntent(final Intent intent) {
        sendMessage(null, intent);
    }

    /**
     * Send an intent to the wprint service.
     */
    public synchronized void sendMessage(Messenger replyMessenger, Intent intent) {
        // Same queueing rule as sendRequest, but there is no listener to notify. Failures here are
        // only logged.
        if (serviceMessenger == null) {
            if (disconnected) {
                Timber.w("Cannot send message %s (no service)", intent.getAction());
            } else {
                pendingRequests.add(new Request(intent, replyMessenger));
            }

        } else {
            Message msg;

            msg = Message.obtain(null, 0, intent);
            // replyMessenger may be null for fire-and-forget intents.
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                Timber.w(e, "Failed to send message %s", intent.getAction());
            }
        }
    }

    /**
     * Send an action to the wprint service.
     */
    public synchronized void sendAction(final String action) {
        sendIntent(new Intent(action));
    }

    public synchronized void sendActionForResponse(
            final String action,
            final OnResponseListener listener) {
        sendRequest(new Intent(action), listener);
    }

    /**
     * Get notification when printing monitoring status.
     */
    public void needPrintingData(boolean need) {
        sendIntent(new Intent("org.androidprinting.intent.ACTION_NEED_PRINTING_DATA").putExtra("need_printing_data", need));
    }

    /**
     * A class to be implemented by the client, that will receive a response from the request.
     */
    public interface OnResponseListener {
        /**
         * Returning true ends the subscription for this request. Returning false keeps receiving
         * further replies, for example status updates. onFailure receives null when the request
         * could not be sent.
         */
        boolean onResponse(Intent response);
        void onFailure(Intent intent);
    }

}
