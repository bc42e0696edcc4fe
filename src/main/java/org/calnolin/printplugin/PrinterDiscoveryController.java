/*
 * Android print discovery session. It reports the printers found by a PrinterDiscoveryManager to
 * the framework and starts state tracking for each printer. Printers added by the manager are
 * first passed through the service's job-option helper and, on Android N and later, get an info
 * intent. Tracking goes through trackPrinter, which sends the user to EulaActivity when needed and
 * resumes through a local broadcast receiver. Once the EULA is cleared, trackPrinter opens a
 * CloudAuthConnection per printer, and its success starts tracking in the library discovery
 * object. trackedPrinterId remembers a printer whose tracking must restart when it is next added.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

/**
 * Printer discovery session of the Calnolin print service.
 */
public final class PrinterDiscoveryController extends PrinterDiscoverySession {
    CalnolinPrintService printService;

    /**
     * Static, so every session in the process shares it. Nothing here resets it, so the Wi-Fi
     * alert or toast appears at most once per process.
     */
    private static boolean wifiAlertShown = false;
    /**
     * Auth connections keyed by printer local id. trackPrinter closes the one it replaces, and
     * onStopPrinterStateTracking closes the one for the stopped printer.
     */
    private Map<String, CloudAuthConnection> connections = new HashMap<>();

    private CalnolinDiscovery discovery;
    private CalnolinPrintService.JobState printerSelectionState;
    private CredentialsAuthenticator discoveryState;
    private PrinterDiscoveryManager discoveryManager;

    private EulaReceiver eulaReceiver;

    /**
     * Set for legacy or manual printers, and for printers not yet known while the EULA must be
     * shown. Cleared when tracking stops or is restarted from onPrintersAdded.
     */
    private PrinterId trackedPrinterId;

    public PrinterDiscoveryController(final CalnolinPrintService service) {
        printService = service;
        // Both are references to the service's own objects, so this session shares its job state
        // and auth listener.
        printerSelectionState = printService.jobState;
        discoveryState = printService.printerAuthListener;
        discoveryManager = new PrinterDiscoveryManager(printService, new PrinterDiscoveryManager.PrinterDiscoveryListener() {
            @Override
            public void onCheckWifi() {
                WifiManager wifiManager = (WifiManager) printService.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // Nothing is shown when Wi-Fi is on, when the user earlier ticked the opt-out, or
                // when an alert was already shown in this process.
                if (!wifiManager.isWifiEnabled()) {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(printService);
                    final String preferenceKey = printService.getString(R.string
                            .calnolin_preference_key__disable_wifi_alerts);
                    if (!sharedPreferences.getBoolean(preferenceKey, false)
                            && !wifiAlertShown) {
                        // Set before showing, so a second callback while the dialog is open does
                        // not stack another alert.
                        wifiAlertShown = true;

                        // When shouldRequestOverlay is true, only a long toast is shown. It has no
                        // Settings button and no opt-out checkbox.
                        if (CalnolinApplication.shouldRequestOverlay(printService)) {
                            Toast.makeText(printService, R.string.calnolin_join_wifi_printer_discovery,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final View checkBoxView = View.inflate(printService, R.layout
                                    .calnolin_dont_ask_again_dialog, null);
                            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.dontAsk);
                            checkBox.setText(R.string.calnolin_dont_show_again);

                            AlertDialog wifiAlert = new AlertDialog.Builder(printService).setView(checkBoxView)
                                    .setTitle(R.string.calnolin_enable_wifi_connection)
                                    .setMessage(R.string.calnolin_join_wifi_printer_discovery)
                                    .setNegativeButton(android.R.string.no, null)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                                    // NEW_TASK is needed because the activity is started from a
                                    // service context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    printService.startActivity(intent);
                                }
                            }).create();
                            // The checkbox is read on dismiss, which follows either button, back
                            // or an outside touch. The opt-out is therefore saved however the
                            // dialog closes.
                            wifiAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (checkBox.isChecked()) {
                                        sharedPreferences.edit().putBoolean(preferenceKey, true).apply();
                                    }
                                }
                            });
                            // A dialog built on a service context has no activity window, so its
                            // window type must be set before show().
                            CalnolinApplication.setOverlayWindowType(printService, wifiAlert.getWindow());
                            wifiAlert.show();
                        }
                    }
                }
            }

            @Override
            public void onPrintersRemoved(List<PrinterId> printerIds) {
                removePrinters(new ArrayList<>(printerIds));
            }

            @Override
            public void onPrintersAdded(List<PrinterInfo> printers) {
                List<PrinterInfo> infoList = new ArrayList<>(printers);
                List<PrinterInfo> infos = new ArrayList<>();

                for (final PrinterInfo printer : infoList) {
                    // If the printer held in trackedPrinterId reappears while the framework still
                    // tracks it, tracking restarts. The field is cleared first.
                    // onStartPrinterStateTracking sets it again only for legacy or manual
                    // printers, so only those restart on every later addition.
                    if (printer.getId().equals(trackedPrinterId) && getTrackedPrinters().contains(trackedPrinterId)) {
                        trackedPrinterId = null;
                        onStartPrinterStateTracking(printer.getId());
                    }

                    // Capabilities are rebuilt with this printer's stored job options before the
                    // printer is reported.
                    PrinterInfo info = printService.printHelper.applyJobOptions(printer);

                    // setInfoIntent exists from API 24 (N). Wi-Fi Direct printers never get an
                    // info intent.
                    if (PrinterIds.getType(info.getId().getLocalId()) != PrinterIds.Type.WIFI_DIRECT
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PrinterInfo.Builder infoBuilder = new PrinterInfo.Builder(info);
                        Intent i = new Intent(printService, CalnolinPrinterInfoActivity.class);
                        i.putExtra("printer-info", info);
                        // The request code is the hash of the local id, so each printer gets its
                        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extra with the
                        // current info.
                        PendingIntent pendingIntent = PendingIntent.getActivity(printService,
                                info.getId().getLocalId().hashCode(),
                                i, PendingIntent.FLAG_UPDATE_CURRENT);
                        infoBuilder.setInfoIntent(pendingIntent);
                        info = infoBuilder.build();
                    }
                    infos.add(info);
                }

                addPrinters(infos);
            }
        });
        discovery = discoveryManager.discovery;
    }

    private void unregisterEulaReceiver() {
        // Does nothing when no receiver is registered. Clearing the field makes repeat calls
        // no-ops.
        if(eulaReceiver != null) {
            LocalBroadcastManager.getInstance(printService).unregisterReceiver(eulaReceiver);
            eulaReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        Timber.i("PrinterDiscoverySession.onDestroy()");
        // Unregistering means a later EULA broadcast cannot resume tracking in a destroyed
        // session.
        unregisterEulaReceiver();
        discoveryManager.destroy();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Timber.i("onStartPrinterDiscovery()");
        printService.printerCache.values();
        discoveryManager.startPrinterDiscovery2(priorityList);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Timber.i("onStartPrinterStateTracking(%s)", printerId.getLocalId());

        // Only printers the manager knows as legacy or manual get false. The flag reaches
        // discovery.startPrinterStateTracking unchanged, even through the EULA round trip.
        boolean needEULA = true;

        if (discoveryManager.hasLegacyPrinter(printerId) || discoveryManager.hasManualPrinter(printerId)) {
            // Remember the printer so tracking is started again when it is discovered
            trackedPrinterId = printerId;

            needEULA = false;
        }

        trackPrinter(printerId, needEULA);
    }

    /**
     * There are three outcomes. If the EULA must be shown, EulaActivity is launched, after posting
     * a placeholder on M and older. If the EULA is accepted but the overlay permission is missing,
     * it is launched in overlay-only mode. Otherwise the auth connection is opened. If the EULA
     * neither needs showing nor is accepted, nothing happens.
     */
    private void trackPrinter(final PrinterId printerId, final boolean needEULA){
        CalnolinApplication calnolinApplication = (CalnolinApplication) printService.getApplication();
        if (calnolinApplication.shouldShowEula()) {
            // The printer is looked up first among the manager's printers and then in the
            // library's discovered list. A match in the second list overwrites the first.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                PrinterInfo localInfo = null;
                for (final PrinterInfo info : discoveryManager.printers) {
                    if (printerId.equals(info.getId())) {
                        localInfo = info;
                        break;
                    }
                }

                for (int i = 0; i < CalnolinDiscovery.getDiscoveredPrinters().getCount(); i++) {
                    PrinterInfo info = (PrinterInfo) CalnolinDiscovery.getDiscoveredPrinters().getItem(i);
                    if (info.getId().equals(printerId)) {
                        localInfo = info;
                        break;
                    }
                }

                boolean printerAdded = false;
                // With no known info, the printer is removed, remembered in trackedPrinterId, and
                // the method returns before launching the EULA. The EULA waits until the printer
                // is added again.
                if (localInfo == null) {
                    removePrinters(Collections.singletonList(printerId));
                } else {
                    // Placeholder capabilities: US Letter and 300x300 dpi as defaults, colour or
                    // monochrome with colour as default. The printer is reported as
                    // STATUS_UNAVAILABLE before the EULA is launched.
                    PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
                    builder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                    builder.addResolution(new PrintAttributes.Resolution("resolution-300-dpi",
                                    printService.getString(R.string.calnolin_resolution_300_dpi),
                                    300, 300), true);
                    builder.setColorModes(PrintAttributes.COLOR_MODE_COLOR |
                                    PrintAttributes.COLOR_MODE_MONOCHROME,
                            PrintAttributes.COLOR_MODE_COLOR);

                    printerAdded = true;
                    addPrinters(Collections.singletonList(new PrinterInfo.Builder(localInfo)
                            .setCapabilities(builder.build())
                            .setStatus(PrinterInfo.STATUS_UNAVAILABLE).build()));
                }
                // Unknown printer: tracking resumes once it is discovered
                if (!printerAdded) {
                    trackedPrinterId = printerId;
                    return;
                }
            }
            launchEula(false, printerId, needEULA);
        } else {
            if (calnolinApplication.isEulaAccepted()) {
                if (CalnolinApplication.isOverlayPermissionMissing(printService)) {
                    // Overlay-only mode: the EULA is accepted, and only the overlay permission is
                    // still requested.
                    launchEula(true, printerId, needEULA);
                } else {
                    // Tracking now goes ahead, so the receiver from launchEula is dropped, ending
                    // the retry loop.
                    unregisterEulaReceiver();
                    PrinterId actualPrinterId = printerId;
                    CalnolinPrintService.JobState selectionState = printerSelectionState;
                    // An analytics event is logged only when the selected printer changes, so
                    // tracking the same printer again logs nothing. Key 2 carries the printer type
                    // name.
                    if (!actualPrinterId.equals(selectionState.printerId)) {
                        PrinterIds.Type type = PrinterIds.getType(actualPrinterId.getLocalId());
                        AnalyticsEvent.Builder event = new AnalyticsEvent.Builder().set(Integer.valueOf(2), type.toString());
                        selectionState.analytics.logEvent("printerSelection", event);
                        selectionState.printerId = actualPrinterId;
                    }
                    // put returns any connection already stored for this local id. It is closed
                    // after the new one is in place, leaving one open connection per printer.
                    CloudAuthConnection previous = connections.put(printerId.getLocalId(),
                            new CloudAuthConnection(printService, printService.core.getAddress(actualPrinterId),
                            actualPrinterId, new CloudAuthConnection.ConnectionCallback() {
                        @Override
                        public void onSuccess(PrinterConnectionInfo info) {
                            discovery.startPrinterStateTracking(info, needEULA);
                        }

                        @Override
                        public void onFailure() {

                        }
                    }));
                    if (previous != null) {
                        previous.close();
                    }
                }
            }
        }
    }

    /**
     * Registers a fresh receiver before starting the activity and replaces any earlier one, so the
     * finish broadcast resumes only the latest request. isLegacy carries trackPrinter's needEULA
     * flag.
     */
    private void launchEula(boolean overlayOnly, PrinterId printerId, boolean isLegacy) {
        unregisterEulaReceiver();
        eulaReceiver = new EulaReceiver(printerId, isLegacy);
        Intent intent = new Intent(printService, EulaActivity.class)
                .putExtra("request_overlay_only", overlayOnly);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        printService.startActivity(intent);
    }

    @Override
    public void onStopPrinterDiscovery() {
        Timber.i("onStopPrinterDiscovery()");
        // Because the receiver is unregistered here, a EULA that finishes after discovery stops
        // does not start tracking.
        unregisterEulaReceiver();
        discoveryManager.stopPrinterDiscovery2();
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Timber.i("onStopPrinterStateTracking(%s)", printerId.getLocalId());

        if (discovery != null) {
            discovery.stopPrinterStateTracking(printerId);
        }

        // Stopping closes the auth connection, dismisses any auth dialog and forgets
        // trackedPrinterId. A printer that reappears later therefore does not restart tracking.
        CloudAuthConnection connection = connections.get(printerId.getLocalId());
        if (connection != null) {
            connection.close();
        }

        discoveryState.dismissAuthDialog();
        trackedPrinterId = null;
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        // Only logs. No printer info is changed here.
        Timber.i("onValidatePrinters()");
    }

    /**
     * Registers itself in its constructor for the EULA activity's finish action. On receipt, it
     * retries trackPrinter with the printer and flag it was created with.
     */
    private final class EulaReceiver extends BroadcastReceiver {
        private PrinterId printerId;
        private boolean tracking;

        EulaReceiver(PrinterId printerId, boolean isLegacy) {
            this.printerId = printerId;
            tracking = isLegacy;
            LocalBroadcastManager.getInstance(printService).registerReceiver(this,
                    new IntentFilter("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED")) {
                // trackPrinter checks EULA and overlay state again. If they are still unmet, it
                // launches EulaActivity again with a new receiver.
                trackPrinter(printerId, tracking);
            }
        }
    }
}
