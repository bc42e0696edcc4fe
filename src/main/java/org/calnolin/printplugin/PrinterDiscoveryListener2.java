/*
 * Receives discovery callbacks and turns them into updates on the shared discovery session. A
 * state change only warns when Wi-Fi is off, and removals go straight to the session. For
 * additions, it first requests details for tracked printers under certain restrictions, then
 * rewrites each reported printer (alias id, certification icon, unavailable status, EULA-dependent
 * description, info intent) before passing the batch to the session. Finally it shows at most one
 * restriction toast for an unused printer not yet notified.
 */
package org.calnolin.printplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

import app.ui2.AppRestrictions;
import app.ui2.TrackedPrinterListener;

/**
 * 接收驱动层的回调，通知打印框架和应用层发现的打印机列表。
 */
public final class PrinterDiscoveryListener2 implements PrinterDiscoveryManager.DiscoveryListener {
    /**
     * Shared with the rest of the plugin; this class reads and writes its service, unused and
     * pending printer maps and pending tracking printer.
     */
    public final CalnolinDiscoverySession session;

    public PrinterDiscoveryListener2(CalnolinDiscoverySession session) {
        this.session = session;
    }

    @Override
    public void onDiscoveryStateChanged() {
        Timber.d("onNoPrinterAvailable() enter");

        final CalnolinDiscoverySession session = this.session;
        final WifiManager wifiManager = (WifiManager)
                session.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Nothing happens when Wi-Fi is on; the toast is the only reaction to a state change.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(session.service, R.string.calnolin_enable_wifi_connection,
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPrintersRemoved(ArrayList printerIds) {
        // The raw incoming list is copied into a typed list before being handed to the session.
        final List<PrinterId> printerIdsCopy = new ArrayList<>(printerIds);

        session.removePrinters(printerIdsCopy);
    }

    @Override
    public void onPrintersAdded(ArrayList printers) {
        final CalnolinDiscoverySession session = this.session;
        final Set<String> optedOutPrinters =
                PrintServiceUtils.getOptedOutPrinters(session.service);
        final List<PrinterInfo> printersCopy = new ArrayList<>(printers);
        final ArrayList<PrinterInfo> printerInfoList = new ArrayList<>();
        // The session's own map, not a copy, so the TRUE marks set at the end persist across
        // calls; FALSE means the restriction message for that printer has not been shown yet.
        final HashMap<PrinterId, Boolean> unusedPrinters = session.unusedPrinterMap;

        /* request info for tracked printers that are subject to restrictions and not yet known */
        final List<PrinterId> trackedPrinters = session.getTrackedPrinters();
        for (PrinterId pId : trackedPrinters) {
            final AppRestrictions appRestrictions = session.appComponent;
            // A request is made when Duplex or PinPrinting is restricted, or when both accounting
            // ids are restricted, and the printer is not already in the unused map; with only
            // AccountingUserId restricted, nothing is requested.
            if ((appRestrictions.isRestricted("Duplex")
                            || appRestrictions.isRestricted("PinPrinting")
                            || (appRestrictions.isRestricted("AccountingUserId")
                            && appRestrictions.isRestricted("AccountId")))
                    && !unusedPrinters.keySet().contains(pId)) {
                PrinterConnectionInfo printerConnectionInfo = new PrinterConnectionInfo(
                        session.service.core.getAddress(pId), pId, null, null);
                session.service.core.requestPrinterInfo(printerConnectionInfo,
                        new TrackedPrinterListener(session, pId));
            }

        }

        for (PrinterInfo pInfo : printersCopy) {
            final CalnolinPrintService service = session.service;
            // A non-null alias means the info is rebuilt under a service-generated id with the
            // alias's local id, keeping name, status, capabilities and description and adding the
            // certification icon; null keeps the reported id.
            PrinterId pId = service.printerIdResolver.registerPrinterAlias(pInfo.getId());
            if (pId != null) {
                PrinterInfo.Builder builder = new PrinterInfo.Builder(
                        service.generatePrinterId(pId.getLocalId()), pInfo.getName(), pInfo.getStatus())
                        .setCapabilities(pInfo.getCapabilities())
                        .setDescription(pInfo.getDescription());
                CalnolinDiscovery.setCalnolinCertificationIcon(builder,
                        CalnolinDiscovery.getCalnolinCertifiedVersion(pInfo.getId()),
                        PrinterIds.getType(pInfo.getId()));

                pInfo = builder.build();
            } else {
                pId = pInfo.getId();
            }

            final PrinterId trackedPrinterId = session.pendingTrackingPrinter;
            // When the printer the session was waiting to track appears and is still tracked, the
            // pending mark is cleared before tracking starts, so a later addition does not start
            // it again.
            if (pId.equals(trackedPrinterId)
                    && session.getTrackedPrinters().contains(trackedPrinterId)) {
                session.pendingTrackingPrinter = null;
                session.onStartPrinterStateTracking(pId);
            }

            // Unused or opted-out printers stay in the list but are forced to unavailable; the id
            // checked here is the rebuilt one when an alias was registered.
            if (unusedPrinters.keySet().contains(pInfo.getId())
                    || optedOutPrinters.contains(pInfo.getId().getLocalId())) {
                pInfo = new PrinterInfo.Builder(pInfo)
                        .setStatus(PrinterInfo.STATUS_UNAVAILABLE).build();
            }

            PrinterInfo.Builder builder = new PrinterInfo.Builder(pInfo);

            final CalnolinApplication app = (CalnolinApplication) service.getApplication();
            final String printerDescription = app.isEulaAccepted()
                    ? pInfo.getDescription()
                    : service.getString(R.string.eula_required_printer_description);
            // A null description or one starting with "bluetooth" leaves the printer without an
            // info intent and keeps the description from the built info.
            if (printerDescription != null) {
                if (!printerDescription.startsWith("bluetooth")) {
                    /* set info intent only if the printer is not from bluetooth */
                    final Intent intent = new Intent(
                            service, CalnolinPrinterInfoActivity.class);
                    intent.putExtra("printer-info", pInfo);
                    // The request code comes from the local id's hash, so different printers get
                    // distinct codes unless their local ids hash alike.
                    final int reqCode = pInfo.getId().getLocalId().hashCode();
                    final PendingIntent infoIntent =
                            PrintServiceUtils.createPendingActivity(service, reqCode, intent);
                    builder.setInfoIntent(infoIntent);
                    builder.setDescription(printerDescription);
                }
            }

            pInfo = builder.build();

            printerInfoList.add(pInfo);
        }

        // All rewritten printers are added to the session in one call, after the per-printer loop.
        session.addPrinters(printerInfoList);

        final CalnolinPrintService service = session.service;
        // Only the first unnotified entry in HashMap iteration order gets a toast per call; with
        // two pending printers, one call toasts one and marks it TRUE, the next call toasts the
        // other.
        for (Map.Entry<PrinterId, Boolean> printer : unusedPrinters.entrySet()) {
            if (!printer.getValue()) {
                /* show the restriction message for the first printer not yet notified */
                final int featureId = AppRestrictions.MESSAGE_RES_IDS
                        .get(session.pendingPrinterMap.get(printer.getKey()))
                        .intValue();
                Toast.makeText(service, service.getString(featureId),
                        Toast.LENGTH_SHORT).show();
                unusedPrinters.put(printer.getKey(), Boolean.TRUE);
                break;
            }
        }
    }
}
