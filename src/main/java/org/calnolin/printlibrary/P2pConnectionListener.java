/*
 * Callbacks a client implements to follow a Wi-Fi P2P connection attempt, plus reason codes for
 * onFailure.
 */
package org.calnolin.printlibrary;

import android.net.wifi.p2p.WifiP2pDevice;
import androidx.annotation.NonNull;

/**
 * Interface provided by client applications to interact with Android native P2P connections
 */

public interface P2pConnectionListener {

    /**
     * Codes start at 4, clear of WifiP2pManager's ERROR, P2P_UNSUPPORTED and BUSY, which onFailure
     * also receives.
     */
    int OTHER_P2P_JOB_IN_PROGRESS = 4;
    int DEVICE_NOT_FOUND = 5;
    int CALNOLIN_UNSUPPORTED = 6;
    int QUERY_FAILED = 7;

    void onRequestConnect(@NonNull WifiP2pDevice device);

    void onQueryingPrinter(@NonNull WifiP2pDevice device);

    void onCancelConnectRequest();

    void onFailure(@NonNull WifiP2pDevice device, int reason);

    void onConnectionAvailable();

    void onDisconnect();
}
