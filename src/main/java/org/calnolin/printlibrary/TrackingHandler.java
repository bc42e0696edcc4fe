/*
 * Tracks one printer for the print service. When wprint returns capabilities, it builds
 * PrinterCapabilitiesInfo from the reported media sizes, color and sides modes combined with the
 * default job options. It then reports the printer as idle with those capabilities to the
 * TrackingListener and starts status monitoring through a Messenger. Monitoring messages are
 * mapped to PrinterInfo statuses and reported through reportStatus, which replaces the shared
 * printerInfo. For Wi-Fi Direct printers the same response also settles the pending P2pManager
 * connection. close stops monitoring and clears the monitoring flag, which otherwise keeps
 * repeated responses from starting a second monitor.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calnolin.printservice.Wprint;

import timber.log.Timber;

class TrackingHandler implements Wprint.OnResponseListener, AutoCloseable {
    public final CalnolinCore calnolinCore;
    public final PrinterId printerId;
    public final TrackingListener trackingListener;
    public final PrinterConnectionInfo printerConnectionInfo;
    public final PrinterIds.Type printerType;
    /**
     * Replaced rather than mutated on every capability or status change, so each report carries
     * the latest capabilities together with the latest status.
     */
    public PrinterInfo printerInfo;
    /**
     * Stays null until the first supported capabilities response starts monitoring; close hands it
     * to stopMonitoringPrinterStatus.
     */
    public Messenger messenger;
    /**
     * Prevents a second status monitor when supported capability responses repeat; close resets it
     * to false.
     */
    public boolean monitoring;

    public TrackingHandler(final CalnolinCore calnolinCore, final PrinterInfo printerInfo,
                    final PrinterConnectionInfo printRequestInfo, final TrackingListener trackingListener) {
        this.calnolinCore = calnolinCore;
        this.printerInfo = printerInfo;

        printerId = printerInfo.getId();
        this.trackingListener = trackingListener;

        // The printer type is derived once from the local id and then decides the Wi-Fi Direct
        // handling in onFailure and onResponse.
        printerType = PrinterIds.getType(printerId.getLocalId());

        printerConnectionInfo = printRequestInfo;
    }

    /**
     * Builds a new PrinterInfo from the current one with only the status changed. It stores it
     * back so that later capability updates keep it, then reports it with an empty wfds string.
     */
    public static void reportStatus(TrackingHandler handler, int status) {
        Timber.d("Printer %s Status reported = %d", handler.printerId.getLocalId(), status);

        handler.printerInfo = new PrinterInfo.Builder(handler.printerInfo)
                .setStatus(status)
                .build();
        handler.trackingListener.onPrinterUpdated(handler.printerInfo, "");
    }

    @Override
    public void close() {
        calnolinCore.wprint.remove(this);
        // Stops monitoring with the same address and messenger used to start it.
        calnolinCore.wprint.stopMonitoringPrinterStatus(printerConnectionInfo.getAddress(), messenger);
        monitoring = false;
    }

    @Override
    public void onFailure(Intent intent) {
        Timber.d("Capabilities failed while tracking printer");

        // Only a Wi-Fi Direct printer, and only when a P2pManager exists, reports the query
        // failure; other printer types just log.
        if (printerType == PrinterIds.Type.WIFI_DIRECT && calnolinCore.getP2pManager() != null) {
            calnolinCore.getP2pManager().reportQueryFailure();
        }
    }

    @Override
    public boolean onResponse(Intent intent) {
        Timber.d("Getting capabilities for address %s", printerConnectionInfo.getAddress());

        if (TextUtils.equals(intent.getAction(), "org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES")) {
            CalnolinCore mc = calnolinCore;
            CalnolinJobOptions defaultJobOptions = mc.getDefaultJobOptions();
            PrinterId printerId = this.printerId;
            PrinterCapabilitiesInfo.Builder capsBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

            // The default job option's media size name is the preferred default when the printer
            // also supports it.
            String defaultMediaSize = defaultJobOptions.getMediaSize().getValidSelection();

            // Media size handling

            Context context = mc.printService;
            MediaSizeMappings mediaSizeMappings = MediaSizeMappings.getInstance(context);
            ArrayList<String> validMediaSizeList = mediaSizeMappings.getAvailableMediaSizeNames(intent.getExtras());

            // Keeps only the printer-reported sizes that the job options allow. For example, a
            // printer reporting A4, Letter and A3 with A4 and Letter allowed leaves A4 and Letter.
            validMediaSizeList.retainAll(defaultJobOptions.getMediaSize().getAvailable());
            if (!validMediaSizeList.isEmpty()) {
                String validDefaultMediaSizeName = mediaSizeMappings.getValidDefaultMediaSizeName(intent.getExtras(), defaultMediaSize);

                // If the mapped default is not in the kept list, the first kept size becomes the
                // default, so the default is always one of the added sizes.
                if (!validMediaSizeList.contains(validDefaultMediaSizeName)) {
                    validDefaultMediaSizeName = validMediaSizeList.get(0);
                }

                for (String mediaSizeName : validMediaSizeList) {
                    PrintAttributes.MediaSize defaultMediaSizeObj;
                    // With the default-orientation setting on, each size is added as mapped.
                    // Otherwise a true media orientation keeps it as mapped, and a false one turns
                    // it to landscape.
                    if (mc.getMediaOrientationDefault()) {
                        // Keep the media as reported when the default orientation is used
                        defaultMediaSizeObj = mediaSizeMappings.getMediaSize(mediaSizeName);
                    } else {
                        // For everything else assume landscape if this is the option of choice
                        defaultMediaSizeObj = defaultJobOptions.getMediaOrientation() ? mediaSizeMappings.getMediaSize(mediaSizeName) : mediaSizeMappings.getMediaSize(mediaSizeName).asLandscape();
                    }


                    capsBuilder.addMediaSize(defaultMediaSizeObj, validDefaultMediaSizeName.equals(mediaSizeName));
                }
            } else {
                // When no size survives the intersection, A4 is added as the default, plus Letter,
                // 4x6 and 5x7. Each uses the same orientation rule as above.
                capsBuilder.addMediaSize(mc.getMediaOrientationDefault() ? mediaSizeMappings.getMediaSize("iso_a4_210x297mm") : defaultJobOptions.getMediaOrientation() ? mediaSizeMappings.getMediaSize("iso_a4_210x297mm") : mediaSizeMappings.getMediaSize("iso_a4_210x297mm").asLandscape(), true);
                capsBuilder.addMediaSize(mc.getMediaOrientationDefault() ? mediaSizeMappings.getMediaSize("na_letter_8.5x11in") : defaultJobOptions.getMediaOrientation() ? mediaSizeMappings.getMediaSize("na_letter_8.5x11in") : mediaSizeMappings.getMediaSize("na_letter_8.5x11in").asLandscape(), false);
                capsBuilder.addMediaSize(mc.getMediaOrientationDefault() ? mediaSizeMappings.getMediaSize("na_index-4x6_4x6in") : defaultJobOptions.getMediaOrientation() ? mediaSizeMappings.getMediaSize("na_index-4x6_4x6in") : mediaSizeMappings.getMediaSize("na_index-4x6_4x6in").asLandscape(), false);
                capsBuilder.addMediaSize(mc.getMediaOrientationDefault() ? mediaSizeMappings.getMediaSize("na_5x7_5x7in") : defaultJobOptions.getMediaOrientation() ? mediaSizeMappings.getMediaSize("na_5x7_5x7in") : mediaSizeMappings.getMediaSize("na_5x7_5x7in").asLandscape(), false);
            }

            // Additional media selected for this printer
            ArrayList<String> additionalSizes = mc.getSelectedAdditionalMedia(printerId.getLocalId());
            // Sizes picked for this printer are added as non-default and skip both the
            // intersection and the orientation rule.
            if (additionalSizes != null && additionalSizes.size() > 0) {
                for (String mediaSizeName : additionalSizes) {
                    capsBuilder.addMediaSize(mediaSizeMappings.getMediaSize(mediaSizeName), false);
                }
            }

            final PrintAttributes.Resolution resolution300 = new PrintAttributes.Resolution(
                    "resolution-300-dpi", context.getString(R.string.calnolin_resolution_300_dpi),
                    300,
                    300);

            final PrintAttributes.Resolution resolution600 = new PrintAttributes.Resolution(
                    "resolution-600-dpi", context.getString(R.string.calnolin_resolution_600_dpi),
                    600,
                    600);
            
            // 300 dpi is always the default and 600 dpi is always offered, whatever the printer
            // reports.
            capsBuilder.addResolution(resolution300, true);
            capsBuilder.addResolution(resolution600, false);

            // Color handling. Color is offered when the printer reports it and is the default
            // only if the job options select it.
            boolean supportsColor = false;

            final ArrayList<String> colorSupport = intent.getStringArrayListExtra("print-color-mode");
            // supportsColor turns true if any entry equals color exactly; a missing extra leaves
            // it false.
            if (colorSupport != null) {
                for (String s : colorSupport) {
                    supportsColor |= TextUtils.equals(s, "color");
                }
            }

            final int color;
            final int defaultColorMode;

            // Color is offered only when the job options allow more than one color choice. For
            // example, two choices plus a printer reporting color give the mask MONOCHROME|COLOR,
            // and COLOR is the default only if the selection is true.
            if (defaultJobOptions.getColor().getAvailable().size() > 1) {
                color = PrintAttributes.COLOR_MODE_MONOCHROME | (supportsColor ? PrintAttributes.COLOR_MODE_COLOR : 0);
                defaultColorMode =
                        defaultJobOptions.getColor().getValidSelection() && supportsColor
                                ? PrintAttributes.COLOR_MODE_COLOR
                                : PrintAttributes.COLOR_MODE_MONOCHROME;
            } else {
                color = PrintAttributes.COLOR_MODE_MONOCHROME;
                defaultColorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
            }

            capsBuilder.setColorModes(color, defaultColorMode);

            // Sides handling. Set the duplex capabilities of the printer

            List<String> sidesSupport = intent.getStringArrayListExtra("sides");
            // A missing sides extra counts as an empty list, so only one-sided is offered.
            List<String> sides = sidesSupport == null ? Collections.emptyList() : sidesSupport;

            CalnolinJobOptions jobOptions = mc.getDefaultJobOptions();
            int defaultDuplexSidesModeSelection = jobOptions.getDuplex().getValidSelection();
            // The mask starts with the none bit set, so one-sided stays offered unless it is
            // removed below.
            int duplex = PrintAttributes.DUPLEX_MODE_NONE;
            int duplexMode = PrintAttributes.DUPLEX_MODE_NONE;

            // Each reported two-sided mode joins the supported mask; it becomes the default only
            // when the job option selection matches, 2 for long edge and 4 for short edge.
            // Otherwise the default stays none, unless one-sided is excluded below.
            if (sides.contains("two-sided-long-edge")) {
                duplex |= PrintAttributes.DUPLEX_MODE_LONG_EDGE;

                if (defaultDuplexSidesModeSelection == 2) {
                    duplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                }
            }

            if (sides.contains("two-sided-short-edge")) {
                duplex |= PrintAttributes.DUPLEX_MODE_SHORT_EDGE;

                if (defaultDuplexSidesModeSelection == 4) {
                    duplexMode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                }
            }

            if (!jobOptions.getDuplex().getAvailable().contains(1)) {
                if (sides.contains("two-sided-long-edge")
                        || sides.contains("two-sided-short-edge")) {
                    // Removes the none bit set at the start so that one-sided is no longer
                    // offered. For example, long edge reported gives NONE|LONG_EDGE, which becomes
                    // LONG_EDGE. The default then falls back to long edge if reported, else short
                    // edge.
                    duplex -= PrintAttributes.DUPLEX_MODE_NONE;
                    if (duplexMode == PrintAttributes.DUPLEX_MODE_NONE) {
                        duplexMode = (duplex & PrintAttributes.DUPLEX_MODE_LONG_EDGE) != 0
                                ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                : PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                    }
                }
            }

            capsBuilder.setDuplexModes(duplex, duplexMode);

            // The authentication listener receives printerInfo as it was before this response
            // updates it, and only when an auth-type extra is present.
            PrinterAuthenticationListener authenticationListener = mc.printerAuthenticationListener;
            if (authenticationListener != null) {
                String authTypeString = intent.getStringExtra("auth-type");
                if (authTypeString != null) {
                    authenticationListener.onPrinterCapabilitiesDiscovered(printerInfo, authTypeString);
                }
            }

            // Minimum margins are always reported as zero.
            capsBuilder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));

            // A missing is-supported extra means unsupported. A missing ssl extra means SSL is
            // available, so it never triggers the SSL refusal below.
            boolean isSupported = intent.getBooleanExtra("is-supported", false);
            String printWfds = intent.getStringExtra("print_wfds");

            boolean sslEnabled = intent.getBooleanExtra("ssl", true);

            // Validate capabilities acquired
            if (printerType == PrinterIds.Type.WIFI_DIRECT && calnolinCore.getP2pManager() != null) {
                // This response decides the pending Wi-Fi Direct connection. An unsupported
                // printer reports a connect failure. SSL being required but absent fails with code
                // 8, disconnects and untracks the selected device. Otherwise the connection is
                // accepted.
                P2pManager p2pManager = calnolinCore.getP2pManager();
                Timber.d("onCapabilitiesAcquired");
                if (!isSupported) {
                    p2pManager.reportConnectFailure();
                } else {
                    P2pConnectionListener connectionListener = p2pManager.connectionListener;
                    // Refuse the connection when SSL is required but the printer does not offer it
                    if (!sslEnabled && p2pManager.calnolinCore.getDefaultJobOptions().getSslRequired() == 1) {
                        connectionListener.onFailure(p2pManager.selectedDevice, 8);
                        p2pManager.disconnect(true);
                        p2pManager.untrackDevice(p2pManager.selectedDevice.deviceAddress);
                    } else {
                        // The connection attempt is over: its receiver goes, and the status
                        // receiver follows the connection from now on.
                        p2pManager.unregisterReceiver(p2pManager.connectReceiver);
                        // Cleared after unregistering so the field no longer refers to the dropped
                        // connect receiver.
                        p2pManager.connectReceiver = null;
                        p2pManager.registerStatusReceiver();
                        connectionListener.onCancelConnectRequest();
                    }
                }
            }

            // Capabilities are built even for an unsupported printer but are applied only when
            // isSupported is true.
            PrinterCapabilitiesInfo capabilitiesInfo = capsBuilder.build();

            if (isSupported) {
                Timber.d("Printer %s Capabilities reported = %s", printerId.getLocalId(), capabilitiesInfo);

                // Update the printer with the capabilities and report available as status
                printerInfo = new PrinterInfo.Builder(printerInfo)
                        .setCapabilities(capabilitiesInfo)
                        .setStatus(PrinterInfo.STATUS_IDLE)
                        .build();

                // The listener receives the raw print_wfds value, which is null when the extra is
                // absent.
                trackingListener.onPrinterUpdated(printerInfo, printWfds);

                // Start monitoring of the printer
                if (!"F".equals(printWfds)) {
                    if (!monitoring) {
                        // The monitor is given the address, port, local id as capabilities cache
                        // key, requesting user, access token and printer URIs.
                        Bundle params = new Bundle();
                        params.putString("printer-address", printerConnectionInfo.getAddress());
                        params.putInt("printer-port-number", printerConnectionInfo.getPort());
                        params.putString("capabilities-cache-key", printerId.getLocalId());
                        params.putString("job-originating-user-name", calnolinCore.getDefaultJobOptions().getRequestingUser());
                        params.putString("authentication-token", printerConnectionInfo.getAccessToken());
                        params.putParcelableArrayList("printer-uris", printerConnectionInfo.getUris());

                        // A Handler built without a Looper binds to the calling thread's looper,
                        // so monitoring messages run on the thread that handled this response.
                        messenger = new Messenger(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Messages without an Intent payload are ignored.
                                if (msg == null || !(msg.obj instanceof Intent)) {
                                    return;
                                }

                                Intent receivedIntent = (Intent) msg.obj;
                                boolean isGetPrinterCaps = TextUtils.equals(receivedIntent.getAction(), "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_CAPS");
                                // A capabilities refresh updates the cached printer info and
                                // returns before any status handling.
                                if (isGetPrinterCaps) {
                                    // Capability refreshes update the cached printer info through
                                    // CalnolinCore and report no status.
                                    calnolinCore.updateCachedPrinterInfo(receivedIntent, printerConnectionInfo, TrackingHandler.this);
                                    return;
                                }

                                // Only status and print-error actions report a status; any other
                                // action leaves the printer unchanged.
                                boolean isGetPrinterStatus = TextUtils.equals(receivedIntent.getAction(), "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");

                                if (isGetPrinterStatus) {
                                    String status = receivedIntent.getStringExtra("printer-status");
                                    Timber.d("Checking %s with received status=%s", printerId.getLocalId(), status);
                                    // Starts as unavailable, so a null or unrecognized status
                                    // string reports unavailable.
                                    int statusCode = PrinterInfo.STATUS_UNAVAILABLE;

                                    if (TextUtils.equals(status, "print-state-blocked")) {
                                        String[] strings = receivedIntent.getStringArrayExtra("print-job-blocked-info");
                                        // A null or empty blocked-info array counts as no reasons,
                                        // so a blocked printer without device-offline reports
                                        // busy.
                                        List<String> printJobBlockedInfo = strings == null || strings.length == 0 ?
                                                Collections.emptyList() : Arrays.asList(strings);

                                        if (printJobBlockedInfo.contains("device-offline")) {
                                            statusCode = PrinterInfo.STATUS_UNAVAILABLE;
                                            Timber.d("%s is offline and unavailable", printerId.getLocalId());
                                        } else {
                                            statusCode = PrinterInfo.STATUS_BUSY;
                                        }
                                    } else if (TextUtils.equals(status, "print-state-running") || TextUtils.equals(status, "print-state-idle")) {
                                        statusCode = PrinterInfo.STATUS_IDLE;
                                    } else if (TextUtils.equals(status, "print-state-unknown") || TextUtils.equals(status, "print-state-unable-to-connect")) {
                                        statusCode = PrinterInfo.STATUS_UNAVAILABLE;
                                        Timber.d("Unable to connect to %s", printerId.getLocalId());
                                    }

                                    reportStatus(TrackingHandler.this, statusCode);
                                } else if (TextUtils.equals(receivedIntent.getAction(), "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")) {
                                    // Failed
                                    reportStatus(TrackingHandler.this, PrinterInfo.STATUS_UNAVAILABLE);
                                }
                            }
                        });

                        calnolinCore.wprint.startMonitoringPrinterStatus(params, messenger);
                        // Set only after monitoring has started, so if
                        // startMonitoringPrinterStatus throws, a later supported response tries
                        // again.
                        monitoring = true;
                    }
                }
            } else {
                Timber.d("Printer do not support required PDLs");
            }
        }

        return true;
    }

    public interface TrackingListener {
        /**
         * wfds is the print_wfds extra from a capabilities response, or an empty string for
         * status-only updates.
         */
        void onPrinterUpdated(PrinterInfo printerInfo, String wfds);

        void onValidateCertificate(byte[] fingerprint, String address);
    }
}
