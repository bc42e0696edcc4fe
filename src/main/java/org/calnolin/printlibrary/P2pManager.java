/*
 * Finds Wi-Fi Direct peers and manages the connection to one of them for a print service. A
 * receiver fills the device adapter from peer broadcasts. trackDevice then selects a peer, checks
 * whether a group already exists, and either watches its status or asks the listener to connect.
 * Once a group containing the selected peer is up, ConnectReceiver runs a background query over
 * the group interface through calnolinCore.wprint and reports the first resolved record to the
 * TrackingListener as a ConnectedDevice. Receivers, posted runnables and framework callbacks all
 * read and write shared flags such as selectedDevice, inviteSent, retried, disconnectPending and
 * inviteAfterDiscover. Failures reach P2pConnectionListener as numeric codes, and peers found
 * unsupported are remembered and hidden from later peer lists.
 */
package org.calnolin.printlibrary;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.printservice.PrintService;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.calnolin.common.AbstractAsyncTask;
import org.calnolin.util.SafeCloseable;

import timber.log.Timber;

/**
 * P2p Manager class
 */
@SuppressLint("StaticFieldLeak")
public class P2pManager implements SafeCloseable, WifiP2pManager.ChannelListener {
    /**
     * Used with find() on primaryDeviceType, so neither branch must cover the whole string: the
     * first branch needs text like "3-x-1" at the very start, and the second needs "0003", then
     * anything, then "0001", "0004" or "0005" at the very end.
     */
    public static final Pattern PRIMARY_TYPE_PATTERN = Pattern.compile("^(^3-.+-[145])|(0003.+000[145])$");
    /**
     * Default for a missing state extra, so an intent without the extra matches neither the
     * enabled nor the disabled branch.
     */
    public static final int CONNECTION_ERROR = -1;

    /**
     * Null when the platform lacks Wi-Fi Direct or the channel could not be created; most entry
     * points check this before touching the framework.
     */
    public WifiP2pManager wifiP2pManager;
    public WifiP2pManager.Channel channel;
    public final CalnolinCore calnolinCore;
    /**
     * Holds only peers that pass the validity check in DiscoveryReceiver; findDevice searches it,
     * so trackDevice can only select devices shown here.
     */
    public final DeviceAdapter<WifiP2pDevice> deviceAdapter;
    public TrackingListener trackingListener;
    public final P2pConnectionListener connectionListener;
    /**
     * Passed to disconnect by close, so it decides whether closing also removes the group; the
     * constructor sets it false.
     */
    public boolean tracked;

    /**
     * Peers whose query reported them unsupported; DiscoveryReceiver hides them (unless selected)
     * and disconnect skips onUntracked for them. List lookups go through WifiP2pDevice.equals,
     * which compares device addresses.
     */
    public final ArrayList<WifiP2pDevice> unsupportedDevices = new ArrayList<>();

    /**
     * WPS setup value copied into every invite; 0 is WpsInfo.PBC.
     */
    public int wpsMethod;

    /**
     * The latest device that the user selected or we have the connection to.
     * Logically, the combination of selectedDevice and CONNECTED state is considered "connected"
     */
    public WifiP2pDevice selectedDevice;

    /**
     * True if an invitation was sent to this device
     */
    public boolean inviteSent;

    /**
     * True if Wi-Fi Direct is enabled
     */
    public boolean wifiP2pEnabled;

    /**
     * Set during the one-second wait after disconnect(true) removes the group; invites requested
     * meanwhile are deferred through inviteAfterDiscover.
     */
    public boolean disconnectPending;
    /**
     * Set by ConnectReceiver when it wants to invite while a disconnect is pending; the delayed
     * runnable in disconnect sends the invite and clears it.
     */
    public boolean inviteAfterDiscover;

    public WifiConnectionInformation wifiConnection;

    /**
     * Passed unchanged to wprint.startP2pDiscovery for each connected-group query.
     */
    public int discoveryMode;

    /**
     * Limits sendInvite to one automatic retry; trackDevice resets it for each newly selected
     * device.
     */
    public boolean retried;

    /**
     * Whether the Wi-Fi Direct group is removed after the last job, and on a cancelled connection.
     */
    public boolean disconnectAfterUse;
    public boolean disconnectOnCancel;

    /**
     * Set while peers are being watched.
     */
    public boolean discovering;

    /**
     * Counts 500 ms retries of scanRunnable; at 4 the scan starts unconditionally.
     */
    public int scanBackoff;

    /**
     * Whether the channel is already retrying
     */
    public boolean channelRetrying;

    /**
     * The delayed rediscovery in disconnect checks this field, so it only scans while this
     * receiver is set; stopDiscovery unregisters and clears it.
     */
    public DiscoveryReceiver discoveryReceiver;
    public ConnectReceiver connectReceiver;
    public StatusReceiver statusReceiver;
    /**
     * Bound to the main looper; scanRunnable reposts itself here while backing off.
     */
    public final Handler handler;
    /**
     * Starts peer discovery only when the Wi-Fi connection is up, P2P is enabled and no backoff
     * has started; otherwise it retries every 500 ms.
     */
    public final Runnable scanRunnable;

    /**
     * Set only after a query over the group returns a record; non-null means the selected printer
     * is resolved and tracked.
     */
    public ConnectedDevice connectedDevice;

    /**
     * The adapter is built first from the print service context; the Wi-Fi Direct manager and
     * channel are obtained only when the feature is present.
     */
    public P2pManager(CalnolinCore calnolinCore, P2pConnectionListener connectionListener) {
        this.deviceAdapter = new DeviceAdapter<>(calnolinCore.printService);
        Context context = calnolinCore.printService;
        PackageManager pm = context.getPackageManager();
        wifiP2pManager = null;
        // A missing feature, a missing service or a failed initialize all leave wifiP2pManager
        // null, which most other methods treat as "do nothing".
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            // Callbacks arrive on the main looper, and this object receives onChannelDisconnected.
            channel = wifiP2pManager != null ? wifiP2pManager.initialize(context, context.getMainLooper(), this) : null;
            if (channel == null) {
                wifiP2pManager = null;
            }
        }

        // The Handler and Runnable are created after the manager so scanRunnable can use
        // startDiscovery with a valid channel when one exists.
        handler = new Handler(Looper.getMainLooper());
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                boolean start;
                // Once four backoffs have passed, the readiness checks are skipped and the scan is
                // forced.
                if (scanBackoff >= 4) {
                    start = true;
                } else {
                    // scanBackoff == 0 means any earlier backoff blocks start until the count
                    // reaches 4. Trace: a first run at 0 fails and sets 1, then runs at 1, 2 and 3
                    // each increment, and the run at 4 starts the scan, about 2 seconds later.
                    start = wifiConnection != null
                            && wifiConnection.isConnected()
                            && wifiP2pEnabled
                            && scanBackoff == 0;

                    // Each failed check reposts this runnable 500 ms later instead of scanning.
                    if (!start) {
                        Timber.d("Backing off P2P scan");
                        scanBackoff++;
                        handler.postDelayed(this, 500);
                    }
                }

                if (start) {
                    Timber.d("Starting P2P scan");
                    startDiscovery(P2pManager.this);
                }
            }
        };

        this.connectionListener = connectionListener;
        this.calnolinCore = calnolinCore;
        this.tracked = false;
        this.wpsMethod = 0;
    }

    /**
     * disconnect runs first while connectedDevice is still set, so the tracking listener hears
     * onUntracked. stopDiscovery runs last and clears discoveryReceiver, so a rediscovery posted
     * by disconnect(true) finds no receiver and does not scan.
     */
    @Override
    public void close() {
        Timber.d("close()");

        disconnect(this.tracked);

        unregisterReceiver(this.statusReceiver);
        this.statusReceiver = null;

        unregisterReceiver(this.connectReceiver);
        this.connectReceiver = null;

        stopDiscovery();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed so the cleanup paths can call this repeatedly or on stale receivers.
     */
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                calnolinCore.printService.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // Do nothing
            }
        }
    }

    /**
     * True only when a device is selected and its address equals the group owner's or any client's
     * address; with nothing selected it is false.
     */
    public static boolean isGroupMember(P2pManager thiz, WifiP2pGroup groupInfo) {
        if (thiz.selectedDevice != null) {
            if (groupInfo.getOwner() != null && groupInfo.getOwner().deviceAddress.equals(thiz.selectedDevice.deviceAddress)) {
                return true;
            }
            for (WifiP2pDevice device : groupInfo.getClientList()) {
                if (device.deviceAddress.equals(thiz.selectedDevice.deviceAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Notifies onUntracked for a resolved device unless its address is in unsupportedDevices, then
     * clears connectedDevice and inviteSent. Only with removeGroup does it tear down the group and
     * schedule rediscovery.
     */
    public void disconnect(boolean removeGroup) {
        Timber.d("disconnect(%s)", removeGroup);

        // connectedDevice.localId holds the P2P device address, so it is compared with the
        // unsupported devices' addresses.
        if (connectedDevice != null) {
            boolean add = true;
            for (WifiP2pDevice device : unsupportedDevices) {
                if (device.deviceAddress.equals(connectedDevice.localId)) {
                    add = false;
                    break;
                }
            }

            if (add) {
                this.trackingListener.onUntracked(this.connectedDevice.localId);
            }

            connectedDevice = null;
        }

        inviteSent = false;

        final WifiP2pManager pm = this.wifiP2pManager;
        // Without removeGroup the framework group is left as is; only local tracking state is
        // reset.
        if (pm != null && removeGroup) {
            connectionListener.onDisconnect();

            // Both calls pass no listener, so their results are not observed; the one-second delay
            // below gives them time to finish before scanning again.
            pm.cancelConnect(channel, null);
            pm.removeGroup(channel, null);

            Timber.d("Disconnect and discover()");
            // While this flag is set, ConnectReceiver defers invites by setting
            // inviteAfterDiscover, and this runnable sends them once the wait ends.
            disconnectPending = true;
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectPending = false;
                    // Skipped when stopDiscovery has run in the meantime, so no scan or invite
                    // follows a close.
                    if (discoveryReceiver != null) {
                        Timber.d("Disconnect and discover()");
                        startDiscovery(P2pManager.this);
                        // An invite is sent only if one was deferred during the wait and a device
                        // is still selected; the flag is cleared either way.
                        if (inviteAfterDiscover && selectedDevice != null) {
                            Timber.d("Send Invitation after discover");
                            sendInvite(P2pManager.this);
                        }

                        inviteAfterDiscover = false;
                    }
                }
            }, 1000);
        }
    }

    /**
     * DiscoveryReceiver of device changes
     */
    public class DiscoveryReceiver extends BroadcastReceiver {
        /**
         * Handles two actions: peer list changes update the adapter, and P2P state changes start
         * scanning or clear everything.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action) && (wifiP2pManager != null)) {

                // A broadcast without the device list is ignored, leaving the adapter unchanged.
                final WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);

                if (peers == null) {
                    return;
                }

                Collection<WifiP2pDevice> discoveredPeers = peers.getDeviceList();
                final DeviceAdapter<WifiP2pDevice> adapter = deviceAdapter;
                // Notification is switched off here and after every explicit notifyDataSetChanged,
                // so the adds and removes below show up together in one notify.
                adapter.setNotifyOnChange(false);

                // Does the device dropped?
                if (((discoveredPeers.size() == 0) && (adapter.getCount() > 0))
                        || ((discoveredPeers.size() == 1) && (adapter.getCount() > 1) && (connectedDevice != null))) {

                    // This branch handles a list that collapsed: zero peers while the adapter
                    // holds some, or one peer while several are shown and a device is connected.
                    // The adapter is reset to that list and discovery restarts.
                    Timber.d("should have devices, rediscover");

                    adapter.clear();
                    if (discoveredPeers.size() == 1) {
                        adapter.add(discoveredPeers.iterator().next());
                    }

                    adapter.notifyDataSetChanged();
                    adapter.setNotifyOnChange(false);

                    startDiscovery(P2pManager.this);
                } else {
                    // Create a copy of the peer list for screening
                    ArrayList<WifiP2pDevice> peerCopy = new ArrayList<>(peers.getDeviceList());
                    Timber.d("updatePeerslist count : %d", peerCopy.size());

                    // Remove unsupported devices from peer list so they don't get shown on UI.
                    for (WifiP2pDevice device : unsupportedDevices) {
                        // Unsupported devices are filtered out, except the one currently selected
                        // so it does not vanish while being tracked.
                        if ((selectedDevice == null) || !selectedDevice.equals(device)) {
                            peerCopy.remove(device);
                        }
                    }

                    boolean updated = false;

                    // Add valid devices not already in the list
                    for (WifiP2pDevice device : peerCopy) {
                        if (device != null) {
                            // A peer is shown only with a non-blank address, name and primary
                            // type, and a type matching PRIMARY_TYPE_PATTERN; duplicates are
                            // avoided by the getPosition check.
                            boolean valid = !TextUtils.isEmpty(device.deviceAddress) &&
                                    !TextUtils.isEmpty(device.deviceName.trim()) &&
                                    !TextUtils.isEmpty(device.primaryDeviceType) &&
                                    PRIMARY_TYPE_PATTERN.matcher(device.primaryDeviceType).find();

                            if (valid && adapter.getPosition(device) < 0) {
                                adapter.add(device);
                                updated = true;
                            }
                        }
                    }

                    // Delete the device from the list we no longer see
                    ArrayList<WifiP2pDevice> toDelete = new ArrayList<>();
                    // Stale entries are those no longer in the filtered peer list; they are
                    // collected first so the adapter is not changed while being indexed.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (!peerCopy.contains(adapter.getItem(i))) {
                            toDelete.add(adapter.getItem(i));
                            updated = true;
                        }
                    }

                    for (WifiP2pDevice device : toDelete) {
                        adapter.remove(device);
                    }

                    // Listeners are notified only when something was added or removed.
                    if (updated) {
                        adapter.notifyDataSetChanged();
                        adapter.setNotifyOnChange(false);
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Only enabled and disabled states are acted on; other values, including the
                // CONNECTION_ERROR default, are ignored.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, CONNECTION_ERROR);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    // Wifi Direct mode is enabled
                    scanBackoff = 0;
                    // run() executes before wifiP2pEnabled is set, so this first check sees the
                    // previous value; if that is false, it backs off and the scan starts after the
                    // 500 ms retries.
                    scanRunnable.run();
                    wifiP2pEnabled = true;
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    // Wi-Fi Direct is not enabled
                    deviceAdapter.clear();
                    deviceAdapter.notifyDataSetChanged();
                    deviceAdapter.setNotifyOnChange(false);

                    // On disable, peer discovery is stopped, any pending connect request is
                    // cancelled through the listener, and the adapter is emptied.
                    if (wifiP2pManager != null) {
                        wifiP2pManager.stopPeerDiscovery(channel, null);
                    }

                    connectionListener.onCancelConnectRequest();

                    wifiP2pEnabled = false;
                }
            }
        }
    }

    /**
     * Marks the selected device unsupported, reports failure code 6, and stops both connection and
     * status receivers. It does nothing when no device is selected.
     */
    public final void reportConnectFailure() {
        if (this.selectedDevice == null) return;

        // Record which device is unsupported.
        if (!unsupportedDevices.contains(selectedDevice)) {
            unsupportedDevices.add(selectedDevice);
        }

        // The device is recorded before the listener is called, so a peer list update triggered by
        // the listener already hides it.
        connectionListener.onFailure(this.selectedDevice, 6);

        // Stop receiving connection status
        unregisterReceiver(connectReceiver);
        connectReceiver = null;

        unregisterReceiver(statusReceiver);
        statusReceiver = null;
    }

    /**
     * Reports code 7 and drops only the connect receiver; the status receiver stays registered,
     * unlike reportConnectFailure.
     */
    public final void reportQueryFailure() {
        if (this.selectedDevice == null) return;

        Timber.d("onQueryFailed");

        // Stop receiving connection status
        unregisterReceiver(connectReceiver);
        connectReceiver = null;

        // The device is not added to unsupportedDevices here, so it stays visible in the peer
        // list.
        connectionListener.onFailure(selectedDevice, 7);
    }

    /**
     * Clears the shown peers and re-initialises the channel once; channelRetrying blocks further
     * attempts while it stays set.
     */
    @Override
    public void onChannelDisconnected() {
        if (this.wifiP2pManager != null && !this.channelRetrying) {
            final DeviceAdapter<WifiP2pDevice> adapter = this.deviceAdapter;
            adapter.clear();
            adapter.notifyDataSetChanged();
            adapter.setNotifyOnChange(false);

            // Try once more to get new channel
            this.channelRetrying = true;

            Timber.d("onChannelDisconnected try again");
            // The new channel replaces the old one for all later framework calls and reports back
            // to this object again.
            this.channel = this.wifiP2pManager.initialize(calnolinCore.printService, calnolinCore.printService.getMainLooper(), this);
        }
    }

    /**
     * Linear search of the adapter by address; returns null when the peer is not currently listed.
     */
    public final WifiP2pDevice findDevice(String deviceAddress) {
        for (int i = 0; i < this.deviceAdapter.getCount(); i++) {
            WifiP2pDevice d = this.deviceAdapter.getItem(i);
            if (TextUtils.equals(d.deviceAddress, deviceAddress)) {
                return d;
            }
        }

        return null;
    }

    /**
     * Requires a selected device and a non-null manager. It builds a connect config for that
     * device and sets inviteSent on success. A failure triggers one retry after 4 seconds and then
     * a reported failure, both only while the same device is still selected.
     */
    public static void sendInvite(final P2pManager thiz) {
        WifiP2pConfig config = new WifiP2pConfig();
        WifiP2pDevice d = thiz.selectedDevice;
        // The address is captured so the delayed callbacks can check that the user has not
        // switched to another device meanwhile.
        String address = config.deviceAddress = d.deviceAddress;
        config.wps.setup = thiz.wpsMethod;
        // Group owner intent 0 is the lowest value, asking that the peer become group owner.
        config.groupOwnerIntent = 0;

        Timber.d("Sending connection invite to %s", d);

        try {
            // inviteSent set in onSuccess makes ConnectReceiver report a later non-connecting
            // disconnected state as a failure instead of re-inviting.
            thiz.wifiP2pManager.connect(thiz.channel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    thiz.inviteSent = true;
                }

                @Override
                public void onFailure(final int reason) {
                    // Sometimes the connection event is not received. Retry
                    if (!thiz.retried) {
                        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // retried is set before the resend, so a second failure takes the
                                // reporting branch.
                                if (thiz.selectedDevice != null && thiz.selectedDevice.deviceAddress.equals(address)) {
                                    Timber.d("Automatically re-attempting connection to %s", address);
                                    thiz.retried = true;
                                    sendInvite(thiz);
                                }
                            }
                        }, 4000);
                    } else if (thiz.selectedDevice != null && thiz.selectedDevice.deviceAddress.equals(address)) {
                        // The listener receives the framework's reason code unchanged.
                        Timber.d("Connection to %s failed", address);
                        thiz.connectionListener.onFailure(thiz.selectedDevice, reason);
                    }
                }
            });
        } catch (SecurityException ignore) {
            // A missing permission surfaces as a SecurityException and is reported as
            // WifiP2pManager.ERROR.
            thiz.connectionListener.onFailure(d, WifiP2pManager.ERROR);
        }
    }

    /**
     * Tracks P2P connection change
     */
    public class ConnectReceiver extends BroadcastReceiver implements P2pConnectionChangedAction {

        /**
         * Asks wprint to resolve devices on the group interface, and receives results through a
         * Messenger whose handler queues them for doInBackground. Each resolved record is
         * published as progress; the task ends on a stop message, after 30 seconds or on
         * cancellation.
         */
        public class P2pDiscovery extends AbstractAsyncTask<String, Bundle, Void> {

            // Resolved device records, or null for a termination. Lock with this
            public final ArrayList<Bundle> results = new ArrayList<>();
            /**
             * Handed to wprint so replies arrive as Messages carrying Intents that the handler
             * below inspects.
             */
            public final Messenger messenger; // The messenger used to send data to us
            /**
             * Written by the handler and read by the completion callback to choose between
             * reportConnectFailure and reportQueryFailure.
             */
            public boolean unsupported = false;

            public P2pDiscovery(PrintService printService) {
                super(printService);

                // The no-argument Handler binds to the looper of the thread that constructs the
                // task, so replies are handled there, not on the background thread.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // Resolved records are queued, a stop action queues null as an end marker,
                        // and an unsupported action only sets the flag. Each queue change wakes
                        // the waiting background thread.
                        if (message != null && message.obj instanceof Intent) {
                            final Intent intent = (Intent) message.obj;
                            if (TextUtils.equals(intent.getAction(),
                                    "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED")) {
                                final Bundle extras = ((Intent) message.obj).getExtras();
                                if (extras != null) {
                                    synchronized (results) {
                                        results.add(extras);
                                        results.notifyAll();
                                    }
                                }
                            } else if (TextUtils.equals(intent.getAction(),
                                    "org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY")) {
                                synchronized (results) {
                                    results.add(null);
                                    results.notifyAll();
                                }
                            }
                            else if (TextUtils.equals(intent.getAction(),
                                    "org.androidprinting.intent.ACTION_RETURN_PRINTER_UNSUPPORTED")) {
                                unsupported = true;
                            }
                        }

                    }
                };

                this.messenger = new Messenger(handler);
            }

            /**
             * Returns immediately without querying when no interface name is given.
             */
            @Override
            public Void doInBackground(String... params) {
                if ((params == null) || (params.length == 0))
                    return null;

                // The interface name comes from the group info and selects which network wprint
                // queries.
                final String pIface = params[0];

                // Start the query
                final Uri query = (new Uri.Builder())
                        .scheme("discovery")
                        .path(UUID.randomUUID().toString())
                        .build();
                // A fresh random path gives each query its own Uri, and the same Uri is later
                // passed to stopP2pDiscovery.
                calnolinCore.wprint.startP2pDiscovery(query, pIface, messenger, discoveryMode);

                // Wait for results, or 30 seconds
                long start = System.currentTimeMillis();
                // Becomes true on the null end marker or once 30 seconds have passed since start.
                // Either ends the outer loop, after which the query is always stopped.
                boolean stop = false;
                do {
                    synchronized (results) {
                        try {
                            // Waits while the queue is empty. The 30 second limit counts from
                            // start, not from each wait, so a wake-up at 20 seconds leaves only 10
                            // seconds before the next check stops the loop.
                            while (results.isEmpty() && !stop) {
                                results.wait(30000L);

                                // Checked after each wake-up, so a timeout still lets any queued
                                // records be drained below before the loop ends.
                                stop = (System.currentTimeMillis() - start) >= 30000L;
                            }

                            // Drains the whole queue under the lock; a null in the middle still
                            // lets later records be published.
                            while (!results.isEmpty()) {
                                Bundle values = results.remove(0);

                                // If we got a null here, we stop looking
                                stop |= (values == null);

                                if (values != null) {
                                    // Progress goes to the attached callback, which cancels the
                                    // task after the first batch, so usually one record is used.
                                    publishProgress(values);
                                }
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }

                    // If we are told to stop, or cancelled then stop
                } while (!isCancelled() && !stop);

                // Terminate the query
                calnolinCore.wprint.stopP2pDiscovery(query);

                return null;
            }
        }

        /**
         * The query currently in flight; callbacks compare the task with this field to ignore
         * results of replaced or cancelled queries.
         */
        public P2pDiscovery activeDiscovery = null;
        final P2pManager getManager() {
            return P2pManager.this;
        }

        /**
         * Only connection-changed broadcasts are handled, and nothing happens when Wi-Fi Direct is
         * unavailable.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getManager().wifiP2pManager == null) {
                return;
            }
            final String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Respond to new connection or disconnections
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pGroup groupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                processP2pConnectionChangedAction(networkInfo, groupInfo);
            }
        }

        /**
         * Handles a connected group containing the selected peer by starting a query on its
         * interface, and a connected group without it by removing that group. A lost connection
         * leads to an invite, a deferred invite or a reported failure.
         */
        @Override
        public void processP2pConnectionChangedAction(NetworkInfo networkInfo, WifiP2pGroup groupInfo) {
            P2pManager thiz = getManager();
            Timber.d("Connection initiation change. Network info: %s, group: %s", networkInfo, groupInfo);

            // A connection to some other group is torn down with disconnect(true), which also
            // schedules rediscovery and any deferred invite.
            if (networkInfo != null && networkInfo.isConnected()) {
                if (groupInfo == null || !isGroupMember(thiz, groupInfo)) {
                    thiz.disconnect(true);
                } else {
                    // Connected state, query the device
                    String p2pInterface = groupInfo.getInterface();

                    // Any older query is detached from its callbacks before cancelling, so it
                    // cannot report results or failures afterwards.
                    if (activeDiscovery != null) {
                        activeDiscovery.detach().cancel(true);
                    }

                    // The task is created here on the receiver's thread, so its reply handler uses
                    // that thread's looper.
                    this.activeDiscovery = new P2pDiscovery(thiz.calnolinCore.printService);
                    this.activeDiscovery.attach(new AbstractAsyncTask.AsyncTaskProgressCallback<Bundle>() {
                        @Override
                        public void onReceiveTaskProgress(AbstractAsyncTask<?, ?, ?> task, LinkedList<Bundle> data, boolean isCompleted) {
                            if (data != null && !data.isEmpty()) {
                                // The first non-empty batch ends the search.
                                task.cancel(true); // No point in continued search

                                // Ensure that this is for the matching search
                                if (ConnectReceiver.this.activeDiscovery == task) {
                                    // The device is recorded only if something is still selected;
                                    // otherwise the result is dropped.
                                    P2pManager thiz = getManager();
                                    if (thiz.selectedDevice != null) {
                                        Bundle bundle = data.get(0);
                                        // The two bundle strings are joined into the
                                        // ConnectedDevice address, and the whole bundle is kept
                                        // with it.
                                        String resource = bundle.getString("device.discovery.device_address") +
                                                         bundle.getString("device.discovery.device_ipp_resource");

                                        // localId is the selected device's P2P address; disconnect
                                        // later compares it with unsupportedDevices.
                                        thiz.connectedDevice = new ConnectedDevice(thiz.selectedDevice.deviceAddress, resource, bundle);

                                        thiz.connectionListener.onQueryingPrinter(thiz.selectedDevice);
                                        thiz.trackingListener.onTracked(thiz.connectedDevice);
                                    }
                                }
                            }
                        }
                    }, new AbstractAsyncTask.AsyncTaskCompleteCallback<Void>() {
                        @Override
                        public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, Void aVoid, boolean isCompleted) {
                            // If we were the in progress task, and no results, then there are no matching printers
                            if (ConnectReceiver.this.activeDiscovery == task) {
                                // A finished query with no resolved device is a failure: code 6
                                // with the device marked unsupported when the unsupported message
                                // arrived, otherwise code 7.
                                P2pManager thiz = getManager();
                                if (thiz.connectedDevice == null) {
                                    if (activeDiscovery.unsupported)
                                        thiz.reportConnectFailure();
                                    else
                                        thiz.reportQueryFailure();
                                }
                                // Cleared only when this task is still current, so a newer query
                                // started meanwhile is not forgotten.
                                ConnectReceiver.this.activeDiscovery = null;
                            }
                        }
                    });

                    // Starts the background query with the group's interface name as the only
                    // parameter.
                    this.activeDiscovery.execute(p2pInterface);
                }
            } else {
                // If we're connected but aren't now, then forget what we think we were doing
                if (activeDiscovery != null) {
                    // Any running query is stopped and forgotten on disconnection.
                    activeDiscovery.detach().cancel(true);
                    activeDiscovery = null;
                }

                // With nothing selected, a disconnection just ends the query and the state stays
                // as is.
                if (thiz.selectedDevice != null) {
                    // Before an invite has gone out, a disconnected state is the cue to send one,
                    // unless a group removal is still pending.
                    if (!thiz.inviteSent) {
                        // If we're waiting on a disconnect to finish then wait, otherwise send the invite
                        if (thiz.disconnectPending) {
                            // The delayed runnable in disconnect sends the invite after its
                            // one-second wait.
                            thiz.inviteAfterDiscover = true;
                        } else {
                            // Sends an invite to the selected device at once.
                            sendInvite(thiz);
                        }
                    } else if (networkInfo == null || !networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
                        // After an invite, any state other than CONNECTING, including a missing
                        // NetworkInfo, counts as a failed connection and reports code 0.
                        Timber.d("Connection to %s failed", thiz.selectedDevice.deviceAddress);
                        thiz.connectionListener.onFailure(thiz.selectedDevice, 0);
                    }
                }
            }
        }
    }

    /**
     * Immutable record of a resolved printer: the P2P address it was found through, the joined
     * address string, and the raw result bundle.
     */
    public class ConnectedDevice {
        public final String localId;
        public final String address;
        public final Bundle bonjourBundle;

        public ConnectedDevice(String deviceAddress, String location, Bundle bundle) {
            this.localId = deviceAddress;
            this.address = location;
            this.bonjourBundle = bundle;
        }
    }

    /**
     * Respond to changes on the connection device
     */
    public class StatusReceiver extends BroadcastReceiver implements P2pConnectionChangedAction {
        /**
         * Ignores broadcasts when Wi-Fi Direct is unavailable, nothing is selected, or the action
         * is not a connection change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            P2pManager thiz = P2pManager.this;
            if (thiz.wifiP2pManager == null) {
                return;
            }
            if (thiz.selectedDevice == null) {
                return;
            }
            final String action = intent.getAction();
            if (!WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                return;
            }
            // Respond to new connection or disconnections
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup groupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            processP2pConnectionChangedAction(networkInfo, groupInfo);
        }

        /**
         * Keeps an existing connection in step: it re-reports a resolved device or starts a query
         * when the selected peer is still in the group. Otherwise it drops local state, stops
         * listening and asks the listener to reconnect.
         */
        @Override
        public void processP2pConnectionChangedAction(NetworkInfo networkInfo, WifiP2pGroup groupInfo) {
            P2pManager thiz = P2pManager.this;
            Timber.d("StatusReceiver: Network info: %s, group: %s", networkInfo, groupInfo);

            if (networkInfo != null && networkInfo.isConnected()
                    && groupInfo != null && isGroupMember(thiz, groupInfo)) {
                // A known ConnectedDevice is reported again instead of querying once more.
                if (thiz.connectedDevice != null) {
                    thiz.trackingListener.onTracked(thiz.connectedDevice);
                } else {
                    // Registers a new ConnectReceiver, which resolves the device when the next
                    // connection-changed event arrives.
                    thiz.registerConnectReceiver();
                }
            } else {
                // removeGroup is false here, so the framework group stays; only local tracking is
                // reset.
                thiz.disconnect(false);

                // Stop receiving status changes
                thiz.unregisterReceiver(thiz.statusReceiver);
                thiz.statusReceiver = null;

                // The listener is asked to start a new connection to the still-selected device.
                thiz.connectionListener.onRequestConnect(thiz.selectedDevice);

            }
        }
    }

    /**
     * Selects a listed peer and checks whether a P2P group already exists. If one does it starts
     * watching status, otherwise it requests a connection. Requests for the already selected
     * address, unknown addresses, or devices blocked by another device's job are ignored or
     * rejected.
     */
    public void trackDevice(final String deviceAddress, final TrackingListener trackingListener) {
        if (this.wifiP2pManager == null) return;

        Timber.d("trackDevice %s", deviceAddress);

        // ignore if already tracking
        if (this.selectedDevice != null && (this.selectedDevice.deviceAddress.equals(deviceAddress))) {
            return;
        }

        // Find the device record for the address
        final WifiP2pDevice device = findDevice(deviceAddress);

        if (device == null) return;

        // If there is a pending job, the only tracked device with a pending job is it
        String blockingDevice = this.calnolinCore.getP2pDeviceWithJob();
        // Only the device holding a pending job may be tracked; any other device fails with code 4
        // and the selection is left unchanged.
        if (blockingDevice != null && !blockingDevice.equals(deviceAddress)) {
            // Unable to track the device.
            this.connectionListener.onFailure(device, 4);
            return;
        }

        // The selection and listener are replaced before the async info request, so the callback
        // acts on this device.
        this.selectedDevice = device;
        this.trackingListener = trackingListener;
        // Each newly tracked device gets its own automatic invite retry.
        this.retried = false;

        WifiP2pManager.ConnectionInfoListener networkInfoListener = new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                P2pManager thiz = P2pManager.this;
                // groupFormed means a group already exists, but not necessarily with this device;
                // StatusReceiver checks membership when the status events arrive.
                if (info.groupFormed) {
                    // We are connected to a device. Register that we want status changes
                    Timber.d("A P2P connection exists");
                    thiz.connectionListener.onConnectionAvailable();
                    thiz.registerStatusReceiver();
                } else {
                    // Nothing is connected. Connect to this
                    thiz.disconnect(false);
                    // disconnect(false) clears stale tracking first, so the new connection starts
                    // without a previous connectedDevice.
                    thiz.connectionListener.onRequestConnect(thiz.selectedDevice); // make connection to the device
                }
            }
        };

        // The answer arrives later on the channel's looper; this method returns before it.
        wifiP2pManager.requestConnectionInfo(channel, networkInfoListener);
    }

    /**
     * Idempotent: an existing status receiver is kept.
     */
    public final void registerStatusReceiver() {
        // If we are already registered, ignore
        if (this.statusReceiver != null) return;

        // Listens only for connection changes, which StatusReceiver turns into tracking or
        // reconnect requests.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.statusReceiver = new StatusReceiver();
        Context context = calnolinCore.printService;

        context.registerReceiver(this.statusReceiver, filter);

        // From Android 10 the connection-changed broadcast is not sticky, so registering alone
        // does not deliver the current state. Here the receiver, manager and channel are handed to
        // P2pNetworkInfoListener with a network info request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StatusReceiver receiver = this.statusReceiver;
            WifiP2pManager wifiP2pManager = this.wifiP2pManager;
            if ((wifiP2pManager != null) && (this.channel != null)) {
                // listener provides async access to p2p created network
                wifiP2pManager.requestNetworkInfo(channel, new P2pNetworkInfoListener(wifiP2pManager, channel, receiver));
            }
        }
    }

    /**
     * Unlike registerStatusReceiver, this replaces any existing receiver, so each call starts with
     * a fresh ConnectReceiver and no active query.
     */
    public final void registerConnectReceiver() {
        if (this.connectReceiver != null) {
            unregisterReceiver(this.connectReceiver);
            connectReceiver = null;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.connectReceiver = new ConnectReceiver();
        Context context = calnolinCore.printService;
        context.registerReceiver(this.connectReceiver, filter);

        // Same Android 10 handling as for the status receiver, passing the new connect receiver
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectReceiver receiver = this.connectReceiver;
            WifiP2pManager wifiP2pManager = this.wifiP2pManager;
            if ((wifiP2pManager != null) && (this.channel != null)) {
                // listener provides async access to p2p created network
                wifiP2pManager.requestNetworkInfo(channel, new P2pNetworkInfoListener(wifiP2pManager, channel, receiver));
            }
        }
    }

    /**
     * Acts only when the address is the selected device; other addresses are ignored.
     */
    public void untrackDevice(final String deviceAddress) {
        Timber.d("untrackDevice %s", deviceAddress);

        // Ignore if we are not tracking
        if (this.selectedDevice != null && this.selectedDevice.deviceAddress.equals(deviceAddress)) {
            // The pending connect request is cancelled before the selection is cleared, while the
            // listener can still see the state.
            this.connectionListener.onCancelConnectRequest();

            // An unsupported device is also removed from the adapter when untracked. Later peer
            // updates keep it hidden, since it is no longer selected.
            if (this.unsupportedDevices.contains(this.selectedDevice)) {
                Timber.d("Removing unsupported printer %s from the list", this.selectedDevice.deviceAddress);
                WifiP2pDevice toRemove = this.selectedDevice;

                deviceAdapter.remove(toRemove);
                deviceAdapter.notifyDataSetChanged();
                deviceAdapter.setNotifyOnChange(false);
            }

            // Discard connect receiver and status receiver.
            this.selectedDevice = null;

            // Both receivers go away, so no further connection events are handled for this device.
            unregisterReceiver(this.connectReceiver);
            this.connectReceiver = null;

            unregisterReceiver(this.statusReceiver);
            this.statusReceiver = null;
        }
    }

    /**
     * Stops peer discovery, drops the discovery receiver and any pending scan, and clears the
     * flags behind deferred invites and rediscovery.
     */
    public final void stopDiscovery() {
        if (this.wifiP2pManager != null) {
            this.wifiP2pManager.stopPeerDiscovery(channel, null);
        }

        unregisterReceiver(this.discoveryReceiver);
        this.discoveryReceiver = null;

        // A pending scanRunnable would otherwise start discovery again after stopping.
        handler.removeCallbacks(scanRunnable);
        // With no Wi-Fi connection info, a later scanRunnable run can only start a scan after four
        // backoffs.
        this.wifiConnection = null;
        this.inviteAfterDiscover = false;
        this.disconnectPending = false;
    }

    /**
     * Starts peer discovery without a result listener; results arrive only as peer-changed
     * broadcasts.
     */
    @SuppressLint("MissingPermission")
    public static void startDiscovery(P2pManager thiz) {
        // Does nothing when Wi-Fi Direct or the channel is unavailable.
        if ((thiz.wifiP2pManager != null) && (thiz.channel != null)) {
            Timber.d("discoverPeers()");

            try {
                // A missing location or nearby-devices permission raises SecurityException, which
                // is ignored, so no scan happens.
                thiz.wifiP2pManager.discoverPeers(thiz.channel, null);
            } catch (SecurityException ignore) {
            }
        }
    }

    /**
     * Receives resolved printers and the addresses of printers that are no longer tracked.
     */
    public interface TrackingListener {
        /**
         * May be called more than once for the same device, from ConnectReceiver and again from
         * StatusReceiver.
         */
        void onTracked(ConnectedDevice d);

        /**
         * Called from disconnect with the P2P address, except for devices recorded as unsupported.
         */
        void onUntracked(String deviceAddress);
    }

    /**
     * Shared by both receivers so one entry point can handle connection state from a broadcast or
     * from another source.
     */
    public interface P2pConnectionChangedAction {
        void processP2pConnectionChangedAction(NetworkInfo networkInfo, WifiP2pGroup groupInfo);
    }
}
