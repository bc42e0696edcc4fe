package org.calnolin.printplugin;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi Direct device with what its shadow lacks: the peer search (starting,
 * stopping and cancelling succeed; the tests hand the peers over as the system's peers-changed
 * broadcast) and the connection. A peer invited by connect() takes the invitation and owns the
 * group the device joins, on this machine's loopback network: the connection-changed broadcast,
 * the connection, group and network info say so until the group is removed. The group owner's
 * address is learnt over that network (a printer on this machine answering there).
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
    /** The group the device is in, or null. */
    private WifiP2pGroup group;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
                           WifiP2pManager.ActionListener listener) {
        succeed(listener);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = config.deviceAddress;
        group = new WifiP2pGroup();
        group.setOwner(owner);
        try {
            group.setInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()).getName());
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, connectionInfo())
                        .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo())
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group)));
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        group = null;
        succeed(listener);
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo info = connectionInfo();
        post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.GroupInfoListener listener) {
        WifiP2pGroup current = group;
        post(() -> listener.onGroupInfoAvailable(current));
    }

    @Implementation
    protected void requestNetworkInfo(WifiP2pManager.Channel channel, WifiP2pManager.NetworkInfoListener listener) {
        NetworkInfo info = networkInfo();
        post(() -> listener.onNetworkInfoAvailable(info));
    }

    private WifiP2pInfo connectionInfo() {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = group != null;
        info.groupOwnerAddress = group != null ? InetAddress.getLoopbackAddress() : null;
        return info;
    }

    private NetworkInfo networkInfo() {
        return group != null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.DISCONNECTED);
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
