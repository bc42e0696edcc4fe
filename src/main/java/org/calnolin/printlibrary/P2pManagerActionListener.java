package org.calnolin.printlibrary;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

/**
 * Action listener for connect() requests. On failure, the connection to the same device is
 * re-attempted after a delay, or else the failure is reported to the connection listener.
 */
class P2pManagerActionListener implements WifiP2pManager.ActionListener {

    final P2pManager manager;
    final String deviceAddress;

    P2pManagerActionListener(P2pManager manager, String deviceAddress) {
        this.manager = manager;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Called
     * when a connection could not be established.
     *
     * @param reason The reason for failure could be one of
     *               {@link WifiP2pManager#ERROR},  {@link WifiP2pManager#P2P_UNSUPPORTED}
     *               or {@link WifiP2pManager#BUSY}
     */
    @Override
    public void onFailure(int reason) {

        // The first failure schedules a retry on the main thread after 4 s (4 * 1000 ms). Once
        // connectRetried is set, later failures go to the listener instead.
        if (!manager.connectRetried) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Both the retry and the failure report act only if the target is
                            // still this device. A target that changed in the meantime is left
                            // alone.
                            if (manager.targetDevice != null && manager.targetDevice.deviceAddress.equals(deviceAddress)) {
                                Timber.d("Automatically re-attempting connection to %s", deviceAddress);
                                manager.clearConnectionAttempt();
                                manager.connect();
                            }
                        }
                    },
                    4 * 1000);
        } else if (manager.targetDevice != null && manager.targetDevice.deviceAddress.equals(deviceAddress)) {
            Timber.d("Connection to %s failed", deviceAddress);
            manager.connectionListener.onFailure(manager.targetDevice, reason);
        }
    }

    /**
     * Callback on successful queuing of connection request
     */
    @Override
    public void onSuccess() {
       // Success here means only that the request was queued, not that the devices are connected.
       manager.onConnectionStarted();
    }
}
