/*
 * Tracks whether a Wi-Fi network is up by registering a ConnectivityManager callback for Wi-Fi
 * transport at construction. Callers can queue a one-shot listener that runs on the main thread
 * when Wi-Fi next becomes available. connected is written on the callback thread and read by
 * callers, so it is volatile. listeners is copy-on-write, so the callback can iterate while
 * callers add. stop unregisters and clears all state, and start registers again.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public final class WifiConnectionInformation {
    public final ConnectivityManager connectivityManager;
    public final ConnectivityManager.NetworkCallback networkCallback;
    public volatile boolean connected = false;
    public boolean registered = false;

    public final CopyOnWriteArrayList<WifiAvailabilityListener> listeners = new CopyOnWriteArrayList<>();

    public WifiConnectionInformation(final Context context) {
        connectivityManager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
        if (connectivityManager != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    connected = true;
                    if (!listeners.isEmpty()) {
                        // Each queued listener is dropped and then run on the main thread, so it
                        // is called once.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (WifiAvailabilityListener listener : listeners) {
                                    if (listeners.remove(listener)) {
                                        listener.onWifiAvailable();
                                    }
                                }
                            }
                        });

                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Listeners stay queued across a loss and wait for the next onAvailable.
                    connected = false;
                }
            };
            start();
        } else {
            // With no ConnectivityManager, such as a null context, the callback is null and start
            // and stop do nothing.
            networkCallback = null;
        }
    }

    /**
     * If Wi-Fi is down, the listener is queued and connected is checked again. If the callback set
     * it in between and the listener is still queued, the listener is removed and true returned,
     * so it is neither lost nor left pending.
     */
    public boolean isConnected(WifiAvailabilityListener listener) {

        if (registered && connectivityManager != null) {
            if (!connected && listener != null) {
                listeners.add(listener);
                if (connected && listeners.remove(listener)) {
                    return true;
                }
            }
            // A listener passed while already connected is never queued; null listeners are never
            // queued either.
            return connected;
        }

        // Without a registered callback, Android 9 and earlier query the legacy NetworkInfo for
        // Wi-Fi, while newer versions report false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && connectivityManager != null
        ) {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }

        return false;
    }

    public void start() {
        if (!registered && connectivityManager != null) {
            final NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            registered = true;
        }
    }

    public void stop() {
        // Clearing the listeners drops any pending notifications. connected resets because no
        // callback will update it until start registers again.
        if (registered && connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            registered = false;
            connected = false;
            listeners.clear();
        }
    }

    public boolean isConnected() {
        return isConnected(null);
    }

    public interface WifiAvailabilityListener {
        void onWifiAvailable();
    }
}
