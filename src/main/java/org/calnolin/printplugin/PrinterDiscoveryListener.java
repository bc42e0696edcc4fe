/*
 * Turns printer discovery events into entries in the home activity's discoveredPrinters map, keyed
 * by each printer's local id, and refreshes the list after every batch. For added printers, it
 * skips opted-out ids and takes the address and description from a stored record when one exists.
 * Otherwise it uses the discovery address and a model parsed from the printer description, where
 * Bluetooth descriptions also carry a signal value and two flags. Each added batch also asks
 * AppServiceHolder for the config service with a RatingPromptCallback.
 */
package org.calnolin.printplugin;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterIds;

import app.ui2.PrinterListItem;
import app.ui2.PrinterRecord;
import app.ui2.RatingPromptCallback;

public final class PrinterDiscoveryListener implements PrinterDiscoveryManager.DiscoveryListener {
    public final HomeActivity.BindingListener holder;
    public final CalnolinPrintService service;

    public PrinterDiscoveryListener(HomeActivity.BindingListener listener, CalnolinPrintService service) {
        this.holder = listener;
        this.service = service;
    }

    /**
     * Logs a noPrinter event and recomputes the Wi-Fi error state; the error page is shown only if
     * errorState is then non-empty.
     */
    @Override
    public void onDiscoveryStateChanged() {
        HomeActivity activity = holder.activity;
        activity.analytics.logEventWithParam("launcher", "action", "noPrinter");
        activity.updateWifiErrorState();
        if (!TextUtils.isEmpty(activity.errorState)) {
            activity.showWifiErrorPage();
        }
    }

    @Override
    public void onPrintersAdded(ArrayList<PrinterInfo> printers) {
        // Opted-out printers are skipped entirely and never enter the map.
        Set<String> optedOutPrinters = PrintServiceUtils.getOptedOutPrinters(holder.activity);
        for (PrinterInfo printerInfo : printers) {
            String printerId = printerInfo.getId().getLocalId();
            if (optedOutPrinters.contains(printerId)) {
                continue;
            }
            PrinterListItem printer;
            String[] bluetoothInfo = null;
            boolean[] visibleSSID = null;
            double signalStrength = 0;
            String address;
            String model;
            // discovery method: 0 stored, 1 network, 2 Wi-Fi Direct, 3 Bluetooth
            int discoveryMethod;

            PrinterRecord saved = holder.activity.discoveryController.printerStore
                    .findPrinter(5, printerInfo.getId().getLocalId());
            // A stored record takes priority: its address is used, its extra_location fills the
            // model field, and the method is 0.
            if (saved != null) {
                address = saved.address;
                model = saved.getExtra("extra_location");
                discoveryMethod = 0;
            } else {
                address = CalnolinDiscovery.getAddressInfo(printerInfo.getId());
                if (address == null) {
                    // Falls back to the address the core reports for this id, reduced to its IP.
                    address = PrintServiceUtil.getIp(service.calnolinCore.getAddress(printerInfo.getId()));
                }
                model = printerInfo.getDescription();
                PrinterIds.Type type = PrinterIds.getType(printerId);
                discoveryMethod = type == PrinterIds.Type.WIFI_DIRECT ? 2 : 1;
                if (model != null && model.startsWith("bluetooth")) {
                    // Pattern.quote is needed because a bare "|" is regex alternation. Index 2 is
                    // later parsed as the signal and indexes 3 and 4 as the two flags, so a
                    // Bluetooth description needs at least five fields.
                    bluetoothInfo = model.split(Pattern.quote("|"));
                    visibleSSID = new boolean[]{Boolean.parseBoolean(bluetoothInfo[3]),
                            Boolean.parseBoolean(bluetoothInfo[4])};
                    discoveryMethod = 3;
                }
                if (model != null) {
                    // Any dash-punctuation character becomes "-", and the model is the trimmed
                    // text after the first dash. For example, "Brand – M200" becomes "Brand -
                    // M200" and then "M200"; a description with no dash gives an empty model.
                    model = model.replaceAll("\\p{Pd}", "-");
                }
                if (model != null && model.contains("-")) {
                    model = model.substring(model.indexOf("-") + 1).trim();
                } else {
                    model = "";
                }
            }
            holder.activity.discoveredPrinters.remove(printerId);
            printer = new PrinterListItem(address, printerInfo.getName(), model, printerInfo,
                    discoveryMethod);
            // bluetoothInfo is set only on the Bluetooth path, so only those entries get a signal
            // value and flags.
            if (bluetoothInfo != null && bluetoothInfo.length > 0) {
                signalStrength = Double.parseDouble(bluetoothInfo[2]);
                printer.signal = signalStrength;
            }
            if (visibleSSID != null && visibleSSID.length > 0) {
                printer.flags = visibleSSID;
            }
            holder.activity.discoveredPrinters.put(printerId, printer);
        }
        holder.activity.refreshPrinterList();
        // A new RatingPromptCallback is passed on every batch. It stays queued in
        // AppServiceHolder.listeners until the service is marked initialized; after that it is
        // called immediately.
        AppServiceHolder.getService(holder.activity,
                new RatingPromptCallback(holder.activity, false));
    }

    @Override
    public void onPrintersRemoved(ArrayList<PrinterId> printers) {
        for (PrinterId printer : printers) {
            holder.activity.discoveredPrinters.remove(printer.getLocalId());
        }
        holder.activity.refreshPrinterList();
    }
}
