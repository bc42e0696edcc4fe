/*
 * When Wi-Fi P2P network info arrives, it asks the manager for the current group info on the held
 * channel. It then passes the network info and the group together to the connection-changed
 * action.
 */
package org.calnolin.printlibrary;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public final class P2pNetworkInfoListener implements WifiP2pManager.NetworkInfoListener {
    public final WifiP2pManager p2pManager;
    public final WifiP2pManager.Channel channel;
    public final P2pManager.P2pConnectionChangedAction action;

    public P2pNetworkInfoListener(
            final WifiP2pManager p2pManager,
            final WifiP2pManager.Channel channel,
            final P2pManager.P2pConnectionChangedAction action
    ) {
        this.p2pManager = p2pManager;
        this.channel = channel;
        this.action = action;
    }

    @Override
    final public void onNetworkInfoAvailable(final NetworkInfo networkInfo) {
        // A SecurityException from requestGroupInfo is swallowed, so in that case the action is
        // never called for this network info.
        try {
            p2pManager.requestGroupInfo(
                    channel,
                    wifiP2pGroup -> action.processP2pConnectionChangedAction(
                            networkInfo,
                            wifiP2pGroup
                    )
            );
        } catch (SecurityException ignored) {
        }
    }
}
