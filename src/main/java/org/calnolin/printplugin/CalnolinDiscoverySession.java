/*
 * Android print-service discovery session that passes the system's list of saved printers to a
 * discovery manager and opens a connection per printer when the system asks to track one. Before
 * tracking, trackPrinter checks EULA acceptance and, for Wi-Fi Direct printers with P2P enabled,
 * the nearby-Wi-Fi or location permission. When a check fails it posts a notification instead, or
 * below Q starts the EULA screen. A GrantResultReceiver registered with LocalBroadcastManager
 * waits for the grant broadcasts and then reruns either discovery or tracking. Connections are
 * keyed by printer local id and reused across tracking calls, and pendingTrackingPrinter records
 * the latest printer whose tracking could not start yet.
 */
package org.calnolin.printplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui2.AppRestrictions;
import app.ui2.NotificationHelper;
import app.ui2.NotificationParams;
import app.ui2.PrinterAliasStore;
import app.ui2.PrinterAuthHandler;

import components.DispatchingCallback;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

public final class CalnolinDiscoverySession extends PrinterDiscoverySession {
    public final PrinterDiscoveryManager printerManager;
    /**
     * Open printer connections keyed by PrinterId local id; trackPrinter adds one per printer, and
     * onStopPrinterStateTracking closes and removes it unless it is renewing.
     */
    public final HashMap<String, CloudPrinterConnection> connections     = new HashMap<>();
    public final HashMap<PrinterId, Boolean>             unusedPrinterMap = new HashMap<>();
    public final HashMap<PrinterId, Integer> pendingPrinterMap = new HashMap<>();
    public final CalnolinDiscovery discovery;
    public final CalnolinCore.CertificateChangeListener certificateListener;
    public final CalnolinCore.TrackOptedOutListener trackOptedOutListener;
    public final PrinterAuthHandler dialogHolder;
    public final CalnolinPrintService.JobState printerTracker;
    public final CalnolinPrintService service;
    public final AppRestrictions appComponent;
    /**
     * Set when tracking is requested but cannot start yet (alias unresolved, address not an IP
     * literal, stored printer not yet listed, or printer not known); cleared when tracking stops.
     */
    public PrinterId pendingTrackingPrinter;
    /**
     * Printers added by address (AddPrinterDialog) while this session is open.
     */
    public final Set<PrinterId> manualPrinterIds = new HashSet<>();
    /**
     * At most one receiver is registered at a time, because every assignment of this field comes
     * right after unregisterGrantReceiver.
     */
    public GrantResultReceiver grantReceiver;

    /**
     * Reads job state and the auth handler from the service fields, so those must already be set
     * when the session is built; discovery is taken from the new PrinterDiscoveryManager.
     */
    public CalnolinDiscoverySession(CalnolinPrintService service,
                           CalnolinCore.CertificateChangeListener certificateListener,
                           DispatchingCallback trackOptedOutListener) {
        super();
        this.service = service;
        printerTracker = service.state;
        dialogHolder = service.authenticationListener;
        appComponent = ((CalnolinApplication)service.getApplication()).getRestrictions();
        this.certificateListener = certificateListener;
        this.trackOptedOutListener = trackOptedOutListener;

        printerManager = new PrinterDiscoveryManager(service, new PrinterDiscoveryListener2(this));
        discovery = printerManager.discovery;
    }

    /**
     * Replaces any registered receiver with one bound to this printer, so a later grant broadcast
     * reruns trackPrinter for it. On Tiramisu and later a direct request posts kind 2, on Q to S
     * it posts kind 1, and a non-direct request posts kind 0, all on the high channel. Below Q the
     * EULA activity is started directly and no notification is posted.
     */
    public final void startPermissionFlow(boolean isDirect, PrinterId printerId, boolean isWanPrinter) {
        unregisterGrantReceiver();
        // monitor activity results
        grantReceiver = new GrantResultReceiver(printerId,isWanPrinter);

        Intent intent = new Intent(service, EulaActivity.class);
        intent.putExtra("extraFromPrintFlow", true);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int what = 0;
        if(PrintServiceUtils.isAndroidTiramisuOrLater()) {
            what = isDirect ? 2 : 0;
            postAccessNotification(what, true);
        } else if (PrintServiceUtils.isAndroidQOrLater()) {
            what = isDirect ? 1 : 0;
            postAccessNotification(what, true);
        } else {
            service.startActivity(intent);
        }
    }

    /**
     * Kind 2 is nearby Wi-Fi (id 1009), kind 1 is location (id 1002), and any other value is the
     * EULA (id 1001). The id is carried in params.id and the channel name in params.channelId.
     */
    public final void postAccessNotification(int what, boolean isTrackingStarted) {
        Intent intent;
        String title;
        String body;
        int notificationId;
        String channel;
        if(what == 2) { //Nearby Wifi Access
            title = service.getString(R.string.app_device_near_by_wifi_notification_title);
            body = service.getString(R.string.tap_to_grant_notification_message);
            notificationId = 1009;
            intent = new Intent(service, AccessNearByWifiActivity.class);
        }else if(what == 1) { //Location Access
            // The title starts as the generic device-location string and is replaced only when
            // fine location is denied: then it becomes the app-location string, or the
            // device-location one if location is also disabled, each with an Android S variant.
            int id = R.string.app_location_notification_title;
            if(PrintServiceUtils.isAndroidSOrLater()) {
                id = R.string.app_location_notification_title_android_12;
            }
            title = service.getString(R.string.device_location_notification_title);
            if (PrintServiceUtils.isFineLocationDeniedOnQ(service)) {
                if (PrintServiceUtils.isLocationDisabledOnQ(service)) {
                    id = R.string.app_device_location_notification_title;
                    if(PrintServiceUtils.isAndroidSOrLater()) {
                        id = R.string.app_device_location_notification_title_android_12;
                    }
                }
                title = service.getString(id);
            }
            notificationId = 1002;
            intent = new Intent(service, AccessLocationActivity.class);
            body = service.getString(R.string.tap_to_grant_notification_message);
        } else {
            notificationId = 1001;
            title = service.getString(R.string.eula_notification_title);
            body = service.getString(R.string.eula_notification_message);
            intent = new Intent(service, EulaActivity.class);
            intent.putExtra("extraFromPrintFlow", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // true, passed from startPermissionFlow, picks the high channel; false, passed at
        // discovery start, picks the default one.
        channel = isTrackingStarted ? "channel_id_high" : "channel_id_default";

        PendingIntent tapIntent = PrintServiceUtils.createPendingActivity(this.service, 0, intent);
        NotificationParams params = new NotificationParams();
        params.id = notificationId;
        params.title = title;
        params.text = body;
        params.channelId = channel;
        params.contentIntent = tapIntent;
        NotificationHelper.showNotification(this.service, new NotificationParams(params));
    }

    /**
     * Runs its checks in order. A pending EULA diverts to the permission flow, and an EULA not
     * accepted stops silently. A Wi-Fi Direct printer with P2P on and a missing askable permission
     * also diverts. Only after all checks pass does it log analytics and open a connection.
     */
    public final void trackPrinter(PrinterId printerId, boolean isWanPrinter) {
        CalnolinApplication application = ((CalnolinApplication)service.getApplication());
        if (application.shouldShowEula()) {
            startPermissionFlow(false, printerId, isWanPrinter);
            return;
        } else if(!application.isEulaAccepted()) {
            return;
        }
        boolean permissionRequired = false;
        // A permission counts as required only if it is denied and the user has not chosen
        // never-ask; with never-ask set, tracking goes ahead without prompting.
        if(PrintServiceUtils.isAndroidTiramisuOrLater()) {
            permissionRequired = !PrintServiceUtils.isNearbyWifiPermissionNeverAsk(service) && PrintServiceUtils.isNearbyWifiPermissionDenied(service);
        } else {
            permissionRequired = !PrintServiceUtils.isLocationPermissionNeverAsk(service) && (PrintServiceUtils.isFineLocationDeniedOnQ(service) || PrintServiceUtils.isLocationDisabledOnQ(service));
        }
        // Example: a Wi-Fi Direct id on Tiramisu with nearby Wi-Fi denied but still askable leads
        // to startPermissionFlow(true, ...) and a kind 2 notification.
        if (PrinterIds.Type.WIFI_DIRECT == PrinterIds.getType(printerId.getLocalId()) && PrintServiceUtils.isP2pEnabled(service) && permissionRequired) {
            startPermissionFlow(true, printerId, isWanPrinter);
            return;
        }
        // Analytics are logged only when the tracked printer changes; tracking currentPrinter
        // again logs nothing.
        if(!printerId.equals(printerTracker.currentPrinter)) {
            PrinterIds.Type type = PrinterIds.getType(printerId.getLocalId());
            Map<Integer, String> eventTypeMap = new HashMap<>();
            Map<Integer, String> myEventTypeMap = new HashMap<>();
            eventTypeMap.put(2, type.toString());
            Bundle attrs = new Bundle();
            attrs.putString("network_type", type.toString());
            printerTracker.printerAnalytics.logEvent(attrs, "printer_tracked");
            printerTracker.currentPrinter = printerId;
        }
        
        // An existing connection for the local id is reused, so a second track call for the same
        // printer opens nothing new; state tracking starts only from the onConnected callback.
        CloudPrinterConnection conn = connections.get(printerId.getLocalId());
        if (conn == null) {
            conn = new CloudPrinterConnection(service, service.core.getAddress(printerId), printerId, new CloudPrinterConnection.ConnectionCallback() {
                @Override public void onConnected(PrinterConnectionInfo connectionInfo) {
                    // Listeners are installed on the shared core at connect time, before state
                    // tracking starts for this printer.
                    service.core.setCertificateChangeListener(certificateListener);
                    service.core.setTrackOptedOutListener(trackOptedOutListener);
                    discovery.startPrinterStateTracking(connectionInfo, isWanPrinter);
                }

                @Override public void onFailed() {
                    // ignored
                }
            });

            connections.put(printerId.getLocalId(), conn);
        }
    }

    /**
     * Does nothing when no receiver is held, and clears the field so the same receiver is never
     * unregistered twice.
     */
    public final void unregisterGrantReceiver() {
        if(grantReceiver != null) {
            LocalBroadcastManager.getInstance(service).unregisterReceiver(grantReceiver);
            grantReceiver = null;
        }
    }

    /**
     * Drops the grant receiver before tearing down the manager, so a late broadcast cannot restart
     * discovery on a destroyed session.
     */
    @Override public void onDestroy() {
        Timber.i("PrinterDiscoverySession.onDestroy()");
        unregisterGrantReceiver();
        printerManager.destroy();
    }

    /**
     * Keeps only favorite printers from the system list, meaning ids equal to what
     * generatePrinterId builds from their own local id, and registers them as aliases. It then
     * prunes stored aliases that are not in that list, may post an access notification, and starts
     * discovery with the favorites in their original order.
     */
    @Override public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Timber.i("onStartPrinterDiscovery()");

        // LinkedHashSet drops duplicate ids while keeping the system's priority order.
        LinkedHashSet<PrinterId> priorityList3 = new LinkedHashSet<>(priorityList);
        LinkedHashSet<PrinterId> tempList = new LinkedHashSet<>();
        PrinterAliasStore aliasStore = service.printerIdResolver;
        for (PrinterId printerId : priorityList3) {
                if(service.generatePrinterId(printerId.getLocalId()).equals(printerId)) {//favorite printer
                    Timber.d("onStartPrinterDiscovery() favorite printer: %s", printerId);
                    aliasStore.registerPrinterAlias(printerId);
                } else {
                    tempList.add(printerId);
                }
        }
        // Removal happens after the loop because removing from the set while iterating over it
        // would throw ConcurrentModificationException.
        priorityList3.removeAll(tempList);//keep only favorite printers
        Map<String, String> aliases = aliasStore.getAliases();
        // Each alias whose generated id is not a favorite is dropped by rewriting
        // alias_printer_ids as key|value strings from getAliases with that key removed; an empty
        // value is written as nothing after the bar. Example: aliases {A→x, B→""} with only A a
        // favorite writes {"A|x"}.
        for ( Map.Entry<String, String> set : aliases.entrySet()) {
            PrinterId printerId = service.generatePrinterId(set.getKey());
            if(!priorityList3.contains(printerId))
            {
                String printerIdKey = printerId.getLocalId();
                if (!TextUtils.isEmpty(printerIdKey))
                {
                    Map<String, String> tempAliases = aliasStore.getAliases();
                    tempAliases.remove(printerIdKey);
                    Set<String> printerAliasSet = new HashSet<>();
                    for ( Map.Entry<String, String> tempsSet : tempAliases.entrySet())
                    {
                        String value = TextUtils.isEmpty(tempsSet.getValue()) ? "" : tempsSet.getValue();
                        printerAliasSet.add(tempsSet.getKey() + '|' + value);
                    }
                    aliasStore.preferences.edit().putStringSet("alias_printer_ids",
                            printerAliasSet).apply();
                }
            }
        }
        // Applies only on Q and later. A pending EULA posts the EULA notification; otherwise, with
        // the EULA accepted and P2P on, a missing askable permission posts the Wi-Fi or location
        // notification on the default channel. In both branches a receiver holding the full system
        // list is registered, even when no notification is posted.
        if(PrintServiceUtils.isAndroidQOrLater()) {
            CalnolinApplication application = ((CalnolinApplication)service.getApplication());
            boolean permissionRequired = false;
            if (application.shouldShowEula()) {
                unregisterGrantReceiver();
                // monitor activity results
                grantReceiver = new GrantResultReceiver(priorityList);
                postAccessNotification(0, false);
            } else if(application.isEulaAccepted() && PrintServiceUtils.isP2pEnabled(service)) {
                unregisterGrantReceiver();
                grantReceiver = new GrantResultReceiver(priorityList);
                if(PrintServiceUtils.isAndroidTiramisuOrLater()) {
                    permissionRequired = !PrintServiceUtils.isNearbyWifiPermissionNeverAsk(service) && PrintServiceUtils.isNearbyWifiPermissionDenied(service);
                    if(permissionRequired) {
                        postAccessNotification(2, false);
                    }
                } else {
                    permissionRequired = !PrintServiceUtils.isLocationPermissionNeverAsk(service) && (PrintServiceUtils.isFineLocationDeniedOnQ(service) || PrintServiceUtils.isLocationDisabledOnQ(service));
                    if (permissionRequired) {
                        postAccessNotification(1, false);
                    }
                }
            }
        }
        // Discovery gets only the favorites, since non-favorite system ids were removed above.
        ArrayList<PrinterId> discoveryList = new ArrayList<>(priorityList3);
        printerManager.startPrinterDiscovery2(discoveryList);
    }
    /**
     * Tracking starts only when the id resolves through the alias store, a network printer's
     * address is an IP literal, and a stored printer appears in previousPrinters. Any failed check
     * puts the id in pendingTrackingPrinter and returns.
     */
    @Override public void onStartPrinterStateTracking(PrinterId printerId) {
        Timber.i("onStartPrinterStateTracking(%s)", printerId.getLocalId());
        PrinterId resolvedId = service.printerIdResolver.resolveAlias(printerId);
        boolean networkPrinterResolved = false;
        if(resolvedId == null) {
            pendingTrackingPrinter = printerId;
            return;
        }
        boolean isNetworkPrinter = PrinterAliasStore.isNetworkPrinter(printerId);
        if(isNetworkPrinter)
        {
            String address = service.core.getAddress(resolvedId);
            String ipAddress =PrintServiceUtil.getIp(address);
            // networkPrinterResolved is true when the address is not a valid IPv4 or IPv6 literal,
            // for example a hostname, and then tracking is deferred.
            networkPrinterResolved = !PrintServiceUtil.isValidIpv4OrIpv6Address(ipAddress);
            if( networkPrinterResolved)
            {
                pendingTrackingPrinter = printerId;
                return;
            }
            // From here a network printer is tracked under its resolved id, while other printers
            // keep the id the system passed in.
            printerId = resolvedId;
        }

        // A printer counts as WAN only if it is not stored, findPrinter(5, ...) finds nothing for
        // its local id, and it is not a network printer.
        boolean isWanPrinterIp = !printerManager.isStoredPrinter(printerId);

        if(isWanPrinterIp) {
            isWanPrinterIp = printerManager.storage.findPrinter(5, printerId.getLocalId()) == null && !isNetworkPrinter;
        }
        // Only a WAN printer or one already in service.printerInfos goes on to tracking; any other
        // printer is deferred.
        if (isWanPrinterIp || service.printerInfos.get(printerId.getLocalId()) != null) {
            if (printerManager.isStoredPrinter(printerId)) {
                PrinterInfo printerInfo = null;
                for (PrinterInfo info : (ArrayList<PrinterInfo>) printerManager.previousPrinters) {
                    if (printerId.equals(info.getId())) {
                        printerInfo = info;
                        break;
                    }
                }
                if(printerInfo == null) {
                    pendingTrackingPrinter = printerId;
                    return;
                }
            }
            // The WAN flag is handed to state tracking, which then tracks the printer only once
            // discovery has found it.
            trackPrinter(printerId, isWanPrinterIp);
        } else {
            pendingTrackingPrinter = printerId;
        }
    }

    @Override public void onStopPrinterDiscovery() {
        Timber.i("onStopPrinterDiscovery()");
        unregisterGrantReceiver();
        printerManager.stopPrinterDiscovery2();
    }

    @Override public void onStopPrinterStateTracking(PrinterId printerId) {
        // An alias that cannot be resolved returns early, leaving connections, dialogs and
        // pendingTrackingPrinter untouched.
        printerId = service.printerIdResolver.resolveAlias(printerId);
        if(printerId == null) {
            return;
        }
        String id = printerId.getLocalId();
        Timber.i("onStopPrinterStateTracking(%s)", id);
        if (discovery != null) {
            discovery.stopPrinterStateTracking(printerId);
        }
        CloudPrinterConnection conn = connections.get(id);
        if (conn != null) {
            // A renewing connection is neither closed nor removed, so it survives the stop and a
            // later trackPrinter reuses it.
            if (!conn.renewing) {
                conn.close();
            }
            if (!conn.renewing) {
                connections.remove(id);
            }
        }
        // Also cancels notification 1003 and dismisses any auth dialog that is showing, before the
        // pending printer is cleared.
        NotificationHelper.cancelNotification(service, 1003);
        if(dialogHolder.authDialog != null) {
            if (dialogHolder.authDialog.dialog != null && dialogHolder.authDialog.dialog.isShowing()) {
                dialogHolder.authDialog.dialog.dismiss();
            }
            dialogHolder.authDialog = null;
        }
        pendingTrackingPrinter = null;
    }

    /**
     * Validation does nothing beyond logging.
     */
    @Override public void onValidatePrinters(List<PrinterId> printerIds) {
        Timber.i("onValidatePrinters()");
    }

    /**
     * Holds either a single printer to track (printers is null) or a system list to rediscover
     * (printerId is null). Both constructors register it right away, so creating one is enough to
     * start listening.
     */
    public final class GrantResultReceiver extends BroadcastReceiver {

        public final PrinterId printerId;
        public boolean isWanPrinter;
        public final List<PrinterId> printers;

        public GrantResultReceiver(PrinterId printerId, boolean isWanPrinter) {
            this.printers = null;
            this.printerId = printerId;
            this.isWanPrinter = isWanPrinter;
            registerReceiver();
        }

        public GrantResultReceiver(List<PrinterId> printers) {
            this.printerId = null;
            this.printers = printers;
            registerReceiver();
        }
        
        public final void registerReceiver() {
            IntentFilter intent = new IntentFilter();
            intent.addAction("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED");
            intent.addAction("org.calnolin.printplugin.ACCESS_LOCATION_GRANTED");
            intent.addAction("org.calnolin.printplugin.ACCESS_NEARBY_WIFI");
            LocalBroadcastManager.getInstance(service).registerReceiver(this, intent);
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED".equals(action)
                    || "org.calnolin.printplugin.ACCESS_LOCATION_GRANTED".equals(action)
                    || "org.calnolin.printplugin.ACCESS_NEARBY_WIFI".equals(action)) {
                // Stopping discovery unregisters this receiver; restarting may register a new one
                // for the same list, depending on EULA and permission state.
                if(printers != null) {
                    onStopPrinterDiscovery();
                    onStartPrinterDiscovery(printers);
                } else {
                    // trackPrinter checks the EULA and permissions again, so a broadcast that
                    // arrives while still denied posts the notification again and registers a
                    // fresh receiver.
                    trackPrinter(printerId, isWanPrinter);
                }
            }
        }
    }
}
