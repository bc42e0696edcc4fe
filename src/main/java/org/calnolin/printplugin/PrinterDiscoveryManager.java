/*
 * Keeps a print service's printer map in step with two sources, the stored-printer store and the
 * shared CalnolinDiscovery's discovered-printers adapter, and reports each change to a
 * DiscoveryListener. startPrinterDiscovery2 first feeds the stored printers through
 * updatePrinters. It then registers a PrinterObserver on the static adapter and starts discovery
 * with the radios that settings and permissions allow. stopPrinterDiscovery2 reverses this and
 * logs a summary event. A change to the stored-printers preference reloads the stored list, and
 * destroy() is the last call a manager needs.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.TextUtils;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

import androidx.preference.PreferenceManager;

import app.ui2.FavoritePrinterStore;
import app.ui2.PrinterInfoCollector;
import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

/**
 * Connects the shared CalnolinDiscovery and the stored-printer list to one DiscoveryListener.
 * printersById is the service's own map, so every manager of the same service reads and writes the
 * same entries.
 */
public final class PrinterDiscoveryManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final CalnolinPrintService printService;
    public final DiscoveryListener listener;
    public final CalnolinDiscovery discovery;
    public final StoredPrinterStore storage;
    public final Handler handler;
    /**
     * Keyed by a printer's local id; entries are added and removed both by updatePrinters and by
     * PrinterObserver.
     */
    public final HashMap printersById;
    public final CalnolinPrintService.JobState metrics;
    /**
     * Set while discovery runs; the start and stop methods both test it, so repeated calls to
     * either do nothing.
     */
    public boolean discovering;
    /**
     * Once true, it stays true: the start and stop methods, updatePrinters and destroy all return
     * without doing anything.
     */
    public boolean destroyed;
    public PrinterObserver printerObserver;
    /**
     * The list last passed to updatePrinters, used to find which stored printers disappeared and
     * to keep stored names on discovered printers.
     */
    public ArrayList previousPrinters = new ArrayList<>();
    /**
     * Ids of the type-3 stored records; PrinterObserver never adds these printers to the map and
     * treats them as missing.
     */
    public ArrayList favoriteIds = new ArrayList<>();

    /**
     * Counts itself as a client of the service and creates the shared CalnolinDiscovery only if no
     * earlier client did. destroy() must be called to undo the count and unregister the preference
     * listener.
     */
    public PrinterDiscoveryManager(CalnolinPrintService printService, DiscoveryListener listener) {
        this.printService = printService;
        this.printersById = printService.printerInfos;
        this.listener = listener;
        // The count decides in destroy() whether this is the last client, which then releases the
        // shared discovery.
        ++printService.pendingCount;
        if (printService.discovery == null) {
            printService.discovery = new CalnolinDiscovery(printService.core);
        }

        this.discovery = printService.discovery;
        this.metrics = printService.state;
        this.storage = new StoredPrinterStore(printService);
        this.handler = new Handler();
        PreferenceManager.getDefaultSharedPreferences(printService).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Linear scan comparing PrinterId values; returns the first match, or null for an empty
     * collection or no match.
     */
    public static PrinterInfo findPrinter(Collection printers, PrinterId printerId) {
        Iterator iterator = printers.iterator();

        PrinterInfo printer;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            printer = (PrinterInfo) iterator.next();
        } while (!printer.getId().equals(printerId));

        return printer;
    }

    public final void destroy() {
        Timber.d("destroy enter");
        // Makes destroy idempotent; a second call does nothing.
        if (!this.destroyed) {
            // Stopping must come before destroyed is set, because stopPrinterDiscovery2 does
            // nothing once destroyed is true.
            if (this.discovering) {
                this.stopPrinterDiscovery2();
            }

            CalnolinPrintService service = this.printService;
            PreferenceManager.getDefaultSharedPreferences(service).unregisterOnSharedPreferenceChangeListener(this);
            this.destroyed = true;
            CalnolinDiscovery serviceDiscovery = service.discovery;
            // The post-decrement compares the old count. With two clients, the first destroy sees
            // 2 (no release, count becomes 1) and the second sees 1 and releases. The count is
            // only decremented while the service holds a discovery.
            if (serviceDiscovery != null && service.pendingCount-- <= 1) {
                serviceDiscovery.release();
            }

            // Drops a pending onDiscoveryStateChanged post, so the listener is not called after
            // destroy.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public final ArrayList getStoredPrinterIds() {
        ArrayList printerIds = new ArrayList<>();

        PrinterRecord record;
        // Each type-3 record is turned into a PrinterInfo only to take its id; the add happens in
        // the loop's update clause, after the record is read.
        for (Iterator iterator = this.storage.printersByType(3).iterator(); iterator.hasNext(); printerIds.add(record.toPrinterInfo(this.printService).getId())) {
            record = (PrinterRecord) iterator.next();
        }

        return printerIds;
    }

    public final ArrayList loadStoredPrinters() {
        ArrayList printers = new ArrayList<>();
        StoredPrinterStore store = this.storage;
        // Iterates over a new list built from the store's records; type-3 records are skipped here
        // and handled by getStoredPrinterIds instead.
        for (PrinterRecord record : new ArrayList<>(store.loadPrinters())) {
            if (record.type == 3) {
                continue;
            }

            boolean noUuid = TextUtils.isEmpty(record.uuid);
            CalnolinPrintService service = this.printService;
            if (noUuid) {
                this.queryPrinterInfo(record, printers);
            } else if (service.core.getDefaultJobOptions().getSslRequired() == 1) {
                // Records without a uuid, and all records when the default job options require
                // SSL, are queried asynchronously instead of converted directly; the collector
                // receives the same printers list.
                this.queryPrinterInfo(record, printers);
            } else {
                printers.add(record.toPrinterInfo(service));
            }

            // Records with a uuid also register their generated id against the stored address in
            // CalnolinDiscovery's static uuid map.
            if (!TextUtils.isEmpty(record.uuid)) {
                CalnolinDiscovery.addToUuidAddressMap(service.generatePrinterId(record.uuid), record.address);
            }
        }

        return printers;
    }

    /**
     * Only type-2 records count here; PrinterObserver uses this to keep such printers in the map
     * when discovery no longer sees them.
     */
    public final boolean isStoredPrinter(PrinterId printerId) {
        String localId = printerId.getLocalId();
        return this.storage.findPrinter(2, localId) != null;
    }

    public final void queryPrinterInfo(PrinterRecord record, ArrayList printers) {
        Timber.d("queryPrinterInfo enter");
        CalnolinPrintService service = this.printService;
        String address = record.address;
        PrinterId printerId = service.generatePrinterId(address);
        PrinterConnectionInfo connectionInfo = new PrinterConnectionInfo(address, printerId, null, null);
        // The connection info carries only the address and an id generated from it; the reply goes
        // to a PrinterInfoCollector holding this manager, the record and the caller's list.
        service.core.requestPrinterInfo(connectionInfo, new PrinterInfoCollector(this, record, printers));
    }

    /**
     * Diffs against previousPrinters. With previous [A,B] and new [B,C], A is removed from the map
     * and from discovery, and then B and C are both reported as added. Every printer in the new
     * list is reported, not only new ones, and removals are reported before additions.
     */
    public final void updatePrinters(List<PrinterInfo> printers) {
        if (!this.destroyed) {
            ArrayList removedPrinters = new ArrayList<>();
            for (PrinterInfo printer : (ArrayList<PrinterInfo>) this.previousPrinters) {
                if (findPrinter(printers, printer.getId()) == null) {
                    removedPrinters.add(printer);
                }
            }

            this.previousPrinters = new ArrayList<>(printers);

            ArrayList removedIds = new ArrayList<>();
            ArrayList addedPrinters = new ArrayList<>();
            Iterator iterator = this.previousPrinters.iterator();

            while (iterator.hasNext()) {
                PrinterInfo printer = (PrinterInfo) iterator.next();
                PrinterInfo known = findPrinter(this.printersById.values(), printer.getId());
                if (known == null) {
                    this.printersById.put(printer.getId().getLocalId(), printer);
                } else if (known.getCapabilities() != null) {
                    // A printer already in the map keeps its known capabilities in the copy sent
                    // to the listener; the map entry itself is not replaced.
                    printer = (new PrinterInfo.Builder(printer)).setCapabilities(known.getCapabilities()).build();
                }

                addedPrinters.add(printer);
            }

            for (PrinterInfo printer : (ArrayList<PrinterInfo>) removedPrinters) {
                this.printersById.remove(printer.getId().getLocalId());
                this.discovery.removePrinter(printer);
                removedIds.add(printer.getId());
            }

            if (!removedIds.isEmpty()) {
                this.listener.onPrintersRemoved(removedIds);
            }

            if (!addedPrinters.isEmpty()) {
                this.listener.onPrintersAdded(addedPrinters);
            }
        }
    }

    public final void startDiscovery() {
        this.startPrinterDiscovery2(Collections.emptyList());
    }

    public final void startPrinterDiscovery2(List<PrinterId> printerIds) {
        Timber.d("startPrinterDiscovery() enter");
        if (!this.discovering && !this.destroyed) {
            // Set before updatePrinters so that a re-entrant start call from the listener returns
            // at once.
            this.discovering = true;
            this.updatePrinters(this.loadStoredPrinters());
            ArrayList storedIds = this.getStoredPrinterIds();
            // The listener calls made inside updatePrinters may have destroyed this manager; then
            // no discovery starts (its observer would never be unregistered).
            if (this.destroyed) {
                return;
            }
            // favoriteIds is only refreshed after the destroyed check, so a destroyed manager
            // keeps its old list.
            this.favoriteIds = new ArrayList<>(storedIds);

            this.printerObserver = new PrinterObserver();
            // The adapter is static, so this observer sees every change to the discovered printers
            // until stopPrinterDiscovery2 unregisters it.
            CalnolinDiscovery.getDiscoveredPrinters().registerDataSetObserver(this.printerObserver);

            CalnolinPrintService.JobState metrics = this.metrics;
            // Start time used by stopPrinterDiscovery2 to compute elapsed_time.
            metrics.lastTime = new Date().getTime();
            // The favourite printers are reported only once
            if (metrics.ready) {
                metrics.ready = false;
                metrics.currentPrinter = null;
                int wifiDirectCount = 0;
                int ipCount = 0;
                int uuidCount = 0;
                // Counts ids by type. For example, one WIFI_DIRECT id, one LOCAL_NETWORK id
                // starting with "urn:uuid:" and one other LOCAL_NETWORK id give count_mac 1,
                // count_uuid 1 and count_ip 1. Ids of any other type are not counted.
                for (int index = 0; index < printerIds.size(); index++) {
                    PrinterId printerId = printerIds.get(index);
                    PrinterIds.Type type = PrinterIds.getType(printerId.getLocalId());
                    if (type.equals(PrinterIds.Type.WIFI_DIRECT)) {
                        wifiDirectCount++;
                    } else if (type.equals(PrinterIds.Type.LOCAL_NETWORK)) {
                        if (printerId.getLocalId().startsWith("urn:uuid:")) {
                            uuidCount++;
                        } else {
                            ipCount++;
                        }
                    }
                }

                // Only the first four ids are given a usage entry, and an existing timestamp is
                // never overwritten.
                List<PrinterId> topIds = printerIds.size() > 4 ? printerIds.subList(0, 4) : printerIds;
                FavoritePrinterStore usageStore = this.printService.timestampStore;
                HashMap usage = usageStore.getFavoritePrinters();
                for (PrinterId printerId : topIds) {
                    if (!usage.containsKey(printerId.getLocalId())) {
                        usage.put(printerId.getLocalId(), 0L);
                    }
                }

                usageStore.saveFavoritePrinters(usage);
                Bundle bundle = new Bundle();
                bundle.putInt("count_uuid", uuidCount);
                bundle.putInt("count_ip", ipCount);
                bundle.putInt("count_mac", wifiDirectCount);
                metrics.printerAnalytics.logEvent(bundle, "favorite_printers");
            }

            String tag = PrintServiceUtils.TAG;
            CalnolinPrintService service = this.printService;
            // A stored value that is not an integer makes parseInt throw; without a stored value
            // the method is 1.
            int discoveryMethod = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(service)
                    .getString(service.getString(R.string.calnolin_preference_key__discovery_method), Integer.toString(1)));
            CalnolinDiscovery discovery = this.discovery;
            discovery.setDiscoveryMethod(discoveryMethod);
            // Branches are tried in order. If P2P is enabled and BLE is allowed but fine location
            // is denied, the first and third branches fail on location and the second on BLE, so
            // plain discovery runs. On Tiramisu or later, a denied nearby-Wi-Fi permission rules
            // out both Wi-Fi Direct branches.
            if (PrintServiceUtils.isP2pEnabled(service) && PrintServiceUtils.isBleScanningAllowed(service)
                    && (!PrintServiceUtils.isAndroidTiramisuOrLater() || !PrintServiceUtils.isNearbyWifiPermissionDenied(service))
                    && !PrintServiceUtils.isFineLocationDenied(service) && !PrintServiceUtils.isLocationDisabled(service)) {
                Timber.d("startPrinterDiscovery() WIFI-DIRECT & BLE");
                discovery.startDiscovery(printerIds, service.jobListener, service.bleListener);
            } else if (PrintServiceUtils.isP2pEnabled(service) && !PrintServiceUtils.isBleScanningAllowed(service)
                    && (!PrintServiceUtils.isAndroidTiramisuOrLater() || !PrintServiceUtils.isNearbyWifiPermissionDenied(service))) {
                Timber.d("startPrinterDiscovery() WIFI-DIRECT");
                discovery.startDiscovery(printerIds, service.jobListener, null);
            } else if (PrintServiceUtils.isBleScanningAllowed(service) && !PrintServiceUtils.isP2pEnabled(service)
                    && !PrintServiceUtils.isFineLocationDenied(service) && !PrintServiceUtils.isLocationDisabled(service)) {
                Timber.d("startPrinterDiscovery() BLE");
                discovery.startDiscovery(printerIds, null, service.bleListener);
            } else {
                Timber.d("startPrinterDiscovery() WIFI");
                discovery.startDiscovery(printerIds, null, null);
            }

            Handler handler = this.handler;
            // Only one delayed state-change callback is pending at a time; it fires 3 s after
            // start unless stop or destroy cancels it.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> this.listener.onDiscoveryStateChanged(), 3000L);
        }
    }

    public final void stopPrinterDiscovery2() {
        Timber.d("stopPrinterDiscovery() enter");
        if (this.discovering && !this.destroyed) {
            this.discovering = false;
            // The observer is null when start returned early after a destroy, so there may be
            // nothing to unregister.
            if (this.printerObserver != null) {
                try {
                    CalnolinDiscovery.getDiscoveredPrinters().unregisterDataSetObserver(this.printerObserver);
                } catch (IllegalStateException ignored) {
                    // the observer was not registered
                }

                this.printerObserver = null;
            }

            CalnolinPrintService.JobState metrics = this.metrics;
            int count = CalnolinDiscovery.getDiscoveredPrinters().getCount();
            int wifiDirectCount = 0;
            for (int index = 0; index < count; index++) {
                if (PrinterIds.getType(CalnolinDiscovery.getDiscoveredPrinters().getItem(index).getId()
                        .getLocalId()) == PrinterIds.Type.WIFI_DIRECT) {
                    wifiDirectCount++;
                }
            }

            // elapsed_time is 0 if no start time was recorded; clearing lastTime means the next
            // stop without a start also reports 0.
            long elapsed = metrics.lastTime == null ? 0L : new Date().getTime() - metrics.lastTime.longValue();
            metrics.lastTime = null;
            Bundle bundle = new Bundle();
            bundle.putInt("num_printers_found", count);
            bundle.putInt("wifi_direct_count", wifiDirectCount);
            bundle.putLong("elapsed_time", elapsed);
            metrics.printerAnalytics.logEvent(bundle, "discovery_done");
            CalnolinDiscovery discovery = this.discovery;
            if (discovery != null) {
                discovery.stopDiscovery();
            }

            Timber.d("stopBlePrinterDiscovery()");
            if (discovery != null) {
                discovery.stopBleDiscovery();
            }

            // Cancels the 3 s state-change post if discovery stops before it fires.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs whether or not discovery is active; both the SSL and the discovery-method keys clear
     * the discovery's state, and the method key also re-applies the new method.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = this.printService;
        boolean sslChanged = TextUtils.equals(context.getString(R.string.calnolin_preference_key__ssl_enabled), key);
        CalnolinDiscovery discovery = this.discovery;
        if (sslChanged) {
            discovery.cleanup();
        } else if (TextUtils.equals(context.getString(R.string.calnolin_preference_key__discovery_method), key)) {
            discovery.cleanup();
            String tag = PrintServiceUtils.TAG;
            discovery.setDiscoveryMethod(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.calnolin_preference_key__discovery_method), Integer.toString(1))));
        }

        if (TextUtils.equals(key, "stored_printers")) {
            this.updatePrinters(this.loadStoredPrinters());
            ArrayList storedIds = this.getStoredPrinterIds();
            // The listener calls inside updatePrinters can destroy this manager, so favoriteIds is
            // only replaced if it is still live.
            if (!this.destroyed) {
                this.favoriteIds = new ArrayList<>(storedIds);
            }
        }
    }

    public final class PrinterObserver extends DataSetObserver {
        /**
         * Runs on every adapter change. It first removes map entries the adapter no longer holds
         * and then re-adds every non-favourite discovered printer, so onPrintersAdded receives the
         * full discovered list each time, not just new printers.
         */
        @Override
        public final void onChanged() {
            Adapter discoveredPrinters = CalnolinDiscovery.getDiscoveredPrinters();
            ArrayList removedIds = new ArrayList<>();
            ArrayList addedPrinters = new ArrayList<>();
            PrinterDiscoveryManager manager = PrinterDiscoveryManager.this;
            StoredPrinterStore storage = manager.storage;

            // Ids are collected first and removed after the loop, because changing a HashMap while
            // iterating its values throws ConcurrentModificationException.
            for (Object value : manager.printersById.values()) {
                PrinterInfo printer = (PrinterInfo) value;
                String localId = printer.getId().getLocalId();
                // A favourite printer counts as missing as soon as any printer has been discovered
                boolean missing = true;
                // With an empty adapter, missing stays true for every printer in the map.
                for (int index = 0; index < discoveredPrinters.getCount(); index++) {
                    PrinterId printerId = printer.getId();
                    boolean favorite = false;
                    for (Object favoriteId : manager.favoriteIds) {
                        if (printerId.equals((PrinterId) favoriteId)) {
                            favorite = true;
                            break;
                        }
                    }

                    if (favorite) {
                        break;
                    }

                    if (localId.equals(((PrinterInfo) discoveredPrinters.getItem(index)).getId().getLocalId())) {
                        missing = false;
                        break;
                    }
                }

                // A missing printer survives if it has a type-2 or a type-5 stored record. For
                // example, a discovered printer that has vanished and has neither record is
                // removed and reported.
                if (missing && !manager.isStoredPrinter(printer.getId())
                        && storage.findPrinter(5, printer.getId().getLocalId()) == null) {
                    removedIds.add(printer.getId());
                }
            }

            HashMap printersById = manager.printersById;
            for (Object removedId : removedIds) {
                printersById.remove(((PrinterId) removedId).getLocalId());
            }

            DiscoveryListener listener = manager.listener;
            if (!removedIds.isEmpty()) {
                listener.onPrintersRemoved(removedIds);
            }

            for (int index = 0; index < discoveredPrinters.getCount(); index++) {
                PrinterInfo item = (PrinterInfo) discoveredPrinters.getItem(index);
                String previousName = null;
                // A discovered printer that is also in the stored list keeps the stored name.
                for (Object previous : manager.previousPrinters) {
                    PrinterInfo previousPrinter = (PrinterInfo) previous;
                    if (item.getId().equals(previousPrinter.getId())) {
                        previousName = previousPrinter.getName();
                        break;
                    }
                }

                if (previousName != null) {
                    item = (new PrinterInfo.Builder(item)).setName(previousName).build();
                }

                String localId = item.getId().getLocalId();
                // A known printer is removed here and re-added below only if it is not a
                // favourite, so a discovered favourite ends up out of the map.
                if (printersById.containsKey(localId)) {
                    PrinterInfo known = (PrinterInfo) printersById.get(localId);
                    PrinterIds.Type type = PrinterIds.getType(localId);
                    // If the core now reports a valid IPv4 or IPv6 address for a type-2 printer
                    // that differs from the stored one, the record is replaced with the same uuid,
                    // type and name and the new address.
                    PrinterRecord record = storage.findPrinter(2, localId);
                    if (record != null) {
                        String address = manager.printService.core.getAddress(known.getId());
                        if (PrintServiceUtil.isValidIpv4OrIpv6Address(address) && !address.equals(record.address)) {
                            storage.replacePrinter(record, new PrinterRecord(record.uuid, address, record.type, record.name));
                        }
                    }

                    // Local-network printers found again without capabilities keep those already
                    // known.
                    if (type == PrinterIds.Type.LOCAL_NETWORK && item.getCapabilities() == null
                            && known.getCapabilities() != null) {
                        item = (new PrinterInfo.Builder(item)).setCapabilities(known.getCapabilities()).build();
                    }

                    printersById.remove(localId);
                }

                PrinterId printerId = item.getId();
                boolean favorite = false;
                for (Object favoriteId : manager.favoriteIds) {
                    if (printerId.equals((PrinterId) favoriteId)) {
                        favorite = true;
                        break;
                    }
                }

                if (!favorite) {
                    printersById.put(localId, item);
                    addedPrinters.add(item);
                }
            }

            // No removals or additions means the listener is not called at all.
            if (!addedPrinters.isEmpty()) {
                listener.onPrintersAdded(addedPrinters);
            }
        }
    }

    /**
     * Callbacks a manager reports to. onDiscoveryStateChanged comes from the handler 3 s after a
     * start; the other two come from updatePrinters and PrinterObserver, and may destroy the
     * manager while it is in use.
     */
    public interface DiscoveryListener {
        void onPrintersAdded(ArrayList printers);

        void onPrintersRemoved(ArrayList printerIds);

        void onDiscoveryStateChanged();
    }
}
