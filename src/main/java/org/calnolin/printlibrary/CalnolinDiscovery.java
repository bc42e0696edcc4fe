/*
 * Discovers printers over the local network, Wi-Fi Direct and BLE for an Android print service,
 * and keeps one shared list of PrinterInfo entries in the static discoveredPrinters adapter.
 * startDiscovery is counted by discoveryCount and starts a background WprintDiscovery task. Its
 * device bundles flow through addDeviceFromBundle into discoveredPrinterInfos, uuidAddressMap,
 * bonjourInfos and the adapter, and the Wi-Fi Direct and BLE observers merge their managers'
 * device lists into the same structures. Tracking opens one TrackingHandler per PrinterId, which
 * rewrites the listed entry as status updates arrive. A Wi-Fi broadcast receiver drops
 * local-network printers when the network changes and restarts discovery while it is active, and
 * stopDiscovery, releaseResources and cleanup undo the setup in widening stages.
 */
package org.calnolin.printlibrary;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.calnolin.common.AbstractAsyncTask;
import org.calnolin.common.BonjourInfo;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printservice.Wprint;
import org.calnolin.util.NetworkUtils;

import timber.log.Timber;

/**
 * Mixes static state shared by every instance (adapter, address map, Bonjour data, capability
 * requests) with per-instance discovery state. The constructor replaces the static adapter, so the
 * static helpers always edit the list created by the most recent instance.
 */
@SuppressLint("StaticFieldLeak")
public class CalnolinDiscovery {

    /**
     * Discovery method codes stored in discoveryMethod; the chosen value is passed unchanged to
     * wprint.startDiscovery and to the P2P manager's discoveryMode.
     */
    public static final int DISCOVERY_DEFAULT = 1;
    public static final int DISCOVERY_CUSTOM_MDNS = 2;
    public static final int DISCOVERY_NSD = 3;
    public static final int DISCOVERY_JMDNS = 4;
    /**
     * Known address paths per printer id, each a host with optional port and IPP resource.
     * addToUuidAddressMap decides whether a list grows or is replaced, getAddressInfo summarises
     * it, and getUuid does the reverse lookup.
     */
    public final static HashMap<PrinterId, List<String>> uuidAddressMap = new HashMap<>();
    /**
     * Bonjour details per printer id, written by addDeviceFromBundle and
     * P2pTrackingListener.onTracked, and attached to the result of a capability request.
     */
    public final static HashMap<PrinterId, BonjourInfo> bonjourInfos = new HashMap<>();
    /**
     * One open Wprint capability query per listener. An entry lives from
     * requestPrinterCapabilities until its response or failure, or until
     * cancelPrinterCapabilitiesRequest closes it early.
     */
    public final static HashMap<PrinterInfoListener, Wprint> capabilityRequests = new HashMap<>();
    /**
     * Shared printer list shown to the print framework; because it is static, every static helper
     * works on the adapter made by the latest constructor call.
     */
    public static DeviceAdapter<PrinterInfo> discoveredPrinters;
    public final PrintService printService;
    public final CalnolinCore core;
    /**
     * One TrackingHandler per tracked printer; trackDevice2 skips ids already present here, so a
     * printer never gets a second handler.
     */
    public final HashMap<PrinterId, TrackingHandler> trackingHandlers = new HashMap<>();
    /**
     * Latest PrinterInfo per local id: "urn:uuid:..." ids for network printers, device addresses
     * for Wi-Fi Direct and BLE entries. It is the lookup source for descriptions and re-tracking,
     * separate from the adapter's order.
     */
    public final HashMap<String, PrinterInfo> discoveredPrinterInfos = new HashMap<>();
    /**
     * Wi-Fi Direct peers seen on the previous observer pass, used to work out which peers have
     * disappeared.
     */
    public final ArrayList<WifiP2pDevice> wifiDirectDevices = new ArrayList<>();
    /**
     * Local ids ("urn:uuid:" plus the advertised UUID) of printers whose bundle reported
     * print_wfds "F"; such bundles are never turned into list entries.
     */
    public final HashSet<String> optedOutPrinters;
    /**
     * Ids the caller asked to track. A printer that shows up later through any discovery path
     * starts tracking as soon as it is listed if its id is here.
     */
    public final ArrayList<PrinterId> trackedPrinterIds;
    public final WifiConnectionInformation wifiConnectionInfo;
    public final WifiManager.MulticastLock multicastLock;
    public final HashMap<String, ArrayDeque<BleBeaconsDevice>> bleProximityHistory = new HashMap<>();
    public WifiDirectPrintersObserver wifiDirectObserver;
    public BlePrintersObserver blePrintersObserver;
    /**
     * Follows the type of the most recent id given to startPrinterStateTracking; while true,
     * releaseResources keeps the P2P manager open.
     */
    public boolean p2pTracking;
    /**
     * Outstanding startDiscovery calls not yet balanced by stopDiscovery. Only the step from 0 to
     * 1 and back to 0 does work, and the Wi-Fi receiver restarts discovery only while it is
     * positive.
     */
    public int discoveryCount;
    public int discoveryMethod;
    public WprintDiscovery wprintDiscovery;
    /**
     * Random "discovery:" URI naming the current native discovery session. It is null until the
     * background task starts the session, which is why stopWprintDiscovery checks it before
     * sending a stop.
     */
    public Uri discoveryUri;
    public WifiBroadcastReceiver wifiReceiver;

    /**
     * Creates the shared adapter with automatic notification off. Every edit elsewhere is followed
     * by an explicit notifyDataSetChanged and a fresh setNotifyOnChange(false), so observers see
     * one change per finished batch rather than one per add or remove.
     */
    public CalnolinDiscovery(CalnolinCore core) {
        this.core = core;
        printService = core.printService;
        discoveredPrinters = new DeviceAdapter<>(printService);
        discoveredPrinters.setNotifyOnChange(false);
        trackedPrinterIds = new ArrayList<>();
        optedOutPrinters = new HashSet<>();
        p2pTracking = false;
        discoveryMethod = DISCOVERY_DEFAULT;
        wifiConnectionInfo = new WifiConnectionInformation(printService);
        WifiManager wifi = (WifiManager) printService.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // The multicast lock lets the Wi-Fi interface receive multicast traffic used by network
        // service discovery. startDiscovery acquires it; stopDiscovery and releaseResources
        // release it only when it is held.
        multicastLock = wifi.createMulticastLock("MULTICAST_LOCK");
    }

    /**
     * Drops every LOCAL_NETWORK printer from the map, the adapter and uuidAddressMap while leaving
     * Wi-Fi Direct and BLE entries in place. It then stops native discovery, so whatever runs next
     * starts a fresh session on the new network.
     */
    public static void removeLocalNetworkPrinters(CalnolinDiscovery instance) {
        boolean somethingRemoved = false;
        // Iterates over a copy because entries are removed from discoveredPrinterInfos inside the
        // loop, and removing from a HashMap while iterating its live values view throws
        // ConcurrentModificationException.
        for (PrinterInfo printerInfo : new ArrayList<>(instance.discoveredPrinterInfos.values())) {
            PrinterId printerId = printerInfo.getId();
            PrinterIds.Type type = PrinterIds.getType(printerId.getLocalId());
            if (PrinterIds.Type.LOCAL_NETWORK.equals(type)) {
                if (removePrinterFromAdapter(printerInfo.getId())) {
                    somethingRemoved = true;
                }
                instance.discoveredPrinterInfos.remove(printerId.getLocalId());
                uuidAddressMap.remove(printerInfo.getId());
            }
        }

        // The adapter is notified only if at least one entry actually left it.
        if (somethingRemoved) {
            discoveredPrinters.notifyDataSetChanged();
            discoveredPrinters.setNotifyOnChange(false);
        }

        // Stopping here also clears wprintDiscovery, which lets a following startWprintDiscovery
        // create a new task instead of returning early.
        instance.stopWprintDiscovery();
    }

    /**
     * Records an address path for a printer and ignores a null id or an empty address. Stored
     * entries are compared with the new one by host only (PrintServiceUtil.getIp). Same family and
     * same host ends the check with nothing added. Same family with a different host starts a new
     * list that holds only the new address. A different family marks the address to be appended.
     */
    public static void addToUuidAddressMap(PrinterId printerId, String address) {
        if (printerId != null && !TextUtils.isEmpty(address)) {
            List<String> addresses = uuidAddressMap.get(printerId);
            boolean addAddress = true;

            if (addresses != null) {
                addAddress = false;
                String addrString = PrintServiceUtil.getIp(address);
                for (String addrString2 : addresses) {
                    addrString2 = PrintServiceUtil.getIp(addrString2);
                    if (PrintServiceUtil.isIpv4Address(addrString) &&
                            PrintServiceUtil.isIpv4Address(addrString2) ||
                            (PrintServiceUtil.isIpv6Address(addrString) &&
                                    PrintServiceUtil.isIpv6Address(addrString2))) {
                        // a different address of the same type replaces the list, the same
                        // address is not added again
                        if (!addrString.equals(addrString2)) {
                            addAddress = true;
                            // The replacement list drops every earlier entry for the printer,
                            // including ones of the other family already stored.
                            addresses = new ArrayList();
                            break;
                        } else {
                            addAddress = false;
                            break;
                        }
                    } else {
                        // add new address if it is different type of address
                        addAddress = true;
                    }
                }
            } else {
                addresses = new ArrayList();
            }

            if (addAddress) {
                addresses.add(address);
                // put runs even when appending to the existing list, so that a newly created list
                // also gets stored.
                uuidAddressMap.put(printerId, addresses);
            }
        }
    }

    /**
     * Turns one discovery bundle into a listed PrinterInfo keyed by "urn:uuid:" plus uuidString.
     * It returns true only when the adapter gained an entry, and callers then notify the adapter.
     * A bundle without an address changes nothing; one marked print_wfds "F" is recorded as opted
     * out instead.
     */
    public static boolean addDeviceFromBundle(CalnolinDiscovery instance, String uuidString,
                                              Bundle device) {
        PrintService context = instance.printService;
        // device is already opted out
        String printWfds = device.getString("device.discovery.device_print_wfds");
        // The opt-out check runs before the address check, so an opted-out printer is recorded
        // even when it advertises no address. It uses the bundle's own UUID field, not uuidString.
        if (printWfds != null && printWfds.equalsIgnoreCase("F")) {
            String localId = "urn:uuid:" + device.getString("device.discovery.device_uuid");
            instance.optedOutPrinters.add(localId);
            return false;
        }

        boolean printerAdded = false;
        String deviceAddress = device.getString("device.discovery.device_address");
        if (!TextUtils.isEmpty(deviceAddress)) {
            String deviceBonjourName = device.getString("device.discovery.device_bonjour_name");
            String deviceBonjourDomainName = device.getString("device.discovery.device_bonjour_domain_name");
            String deviceHostname = device.getString("device.discovery.device_hostname");
            String deviceName = device.getString("device.discovery.device_name");
            String deviceResource = device.getString("device.discovery.device_ipp_resource");
            String deviceLocation = device.getString("device.discovery.device_location");
            String certifiedVersion = device.getString("device.discovery.device_calnolin_certificate_version");
            String manufacturer = device.getString("device.discovery.device_manufacturer");
            String address = deviceAddress;
            // When present, the IPP resource path is appended so the stored address names the
            // print endpoint, e.g. an address followed by "/ipp/print".
            if (deviceResource != null) {
                address = address + deviceResource;
            }

            Uri uri = Uri.parse("urn:uuid:" + uuidString);
            addToUuidAddressMap(context.generatePrinterId(uri.toString()), address);
            // The description's first part is the summary from getAddressInfo, which already
            // includes the path just stored. The raw device address is used only when no IPv4 or
            // IPv6 host was recognised.
            String addressInfo = getAddressInfo(context.generatePrinterId(uri.toString()));
            if (TextUtils.isEmpty(addressInfo)) {
                addressInfo = deviceAddress;
            }
            // A location of "unknown" in any letter case, with or without surrounding spaces,
            // counts as no location.
            if (!TextUtils.isEmpty(deviceLocation) && !deviceLocation.trim()
                    .equalsIgnoreCase("unknown")) {
                addressInfo =
                        context.getResources().getString(R.string.calnolin_printer_list_second_line,
                                addressInfo, deviceLocation);
            }

            // Display name order: Bonjour name, then device name, then hostname, then the bare
            // address. The name therefore is never empty here, since an address is known.
            String deviceName2 = "";
            if (!TextUtils.isEmpty(deviceBonjourName)) {
                deviceName2 = deviceBonjourName;
            } else {
                if (TextUtils.isEmpty(deviceName)) {
                    if (!TextUtils.isEmpty(deviceHostname)) {
                        deviceName2 = deviceHostname;
                    } else {
                        deviceName2 = deviceAddress;
                    }
                } else {
                    deviceName2 = deviceName;
                }
            }

            PrinterInfo printerInfo = null;
            PrinterInfo existingPrinter = instance.discoveredPrinterInfos.get(uri.toString());

            // A new printer starts idle. An existing one is rebuilt from its current info, so
            // fields not set here, such as capabilities, carry over while name, status,
            // description and icon are refreshed.
            if (existingPrinter == null) {
                PrinterId uriPrinterId = context.generatePrinterId(uri.toString());
                PrinterInfo.Builder printerInfoBuilder = new PrinterInfo.Builder(uriPrinterId,
                        deviceName2,
                        PrinterInfo.STATUS_IDLE).setDescription(
                        addressInfo);

                setCalnolinCertificationIcon(printerInfoBuilder, certifiedVersion,
                        PrinterIds.Type.LOCAL_NETWORK);
                printerInfo = printerInfoBuilder.build();
            } else {
                PrinterInfo.Builder printerInfoBuilder =
                        new PrinterInfo.Builder(existingPrinter).setName(deviceName2)
                                .setStatus(
                                        PrinterInfo.STATUS_IDLE)
                                .setDescription(addressInfo);
                setCalnolinCertificationIcon(printerInfoBuilder, certifiedVersion,
                        PrinterIds.Type.LOCAL_NETWORK);
                printerInfo = printerInfoBuilder.build();
            }

            // Checked before the maps change. Tracking is (re)started for a printer the caller
            // asked to track, and trackDevice2 returns at once if a handler already exists.
            PrinterId trackPrinterId = null;
            if (instance.trackedPrinterIds.contains(printerInfo.getId())) {
                trackPrinterId = printerInfo.getId();
            }

            // Only a changed PrinterInfo updates the maps. An identical repeat advertisement
            // leaves everything, including bonjourInfos, untouched and returns false.
            if (!printerInfo.equals(existingPrinter)) {
                BonjourInfo bonjourInfo =
                        new BonjourInfo(manufacturer, deviceHostname, deviceBonjourName,
                                deviceBonjourDomainName, deviceAddress, certifiedVersion);
                bonjourInfos.put(printerInfo.getId(), bonjourInfo);
                instance.discoveredPrinterInfos.put(printerInfo.getId().getLocalId(), printerInfo);

                // If an equal entry is already listed nothing is added. Otherwise any stale entry
                // with the same local id is removed first, so the adapter keeps one entry per
                // printer.
                if (discoveredPrinters.getPosition(printerInfo) < 0) {
                    removePrinterFromAdapter(printerInfo.getId());
                    discoveredPrinters.add(printerInfo);
                    printerAdded = true;
                }
            }

            if (trackPrinterId != null) {
                // The connection address comes from the core's lookup for this id rather than from
                // the bundle's raw address.
                PrinterConnectionInfo connectionInfo =
                        new PrinterConnectionInfo(instance.core.getAddress(trackPrinterId),
                                trackPrinterId, null, null);
                instance.trackDevice2(connectionInfo);
            }
        }
        return printerAdded;
    }

    /**
     * Closes and forgets the pending capability query for this listener, if any. Removing the map
     * entry also lets a later request for the same listener go ahead.
     */
    public static void cancelPrinterCapabilitiesRequest(PrinterInfoListener printerInfoListener) {
        Wprint oldRequest = capabilityRequests.remove(printerInfoListener);
        if (oldRequest != null) {
            oldRequest.close();
        }
    }

    /**
     * Removes the first adapter entry whose local id matches. It compares local ids rather than
     * whole PrinterInfo objects, so an entry with stale status or description is still found.
     * Returns false when nothing matched, including on an empty adapter, and never notifies; that
     * is left to the caller.
     */
    public static boolean removePrinterFromAdapter(PrinterId printerId) {
        PrinterInfo printerInfo = null;
        String localId = printerId.getLocalId();
        for (int i = 0; i < discoveredPrinters.getCount(); i++) {
            printerInfo = discoveredPrinters.getItem(i);
            if (localId.equals(printerInfo.getId().getLocalId())) {
                break;
            }
            // Reset on every non-match so that, after the loop, a non-null value always means a
            // match.
            printerInfo = null;
        }

        if (printerInfo != null) {
            discoveredPrinters.remove(printerInfo);
            return true;
        }

        return false;
    }

    public static DeviceAdapter<PrinterInfo> getDiscoveredPrinters() {
        return discoveredPrinters;
    }

    /**
     * Queries the printer at connectInfo for its full capabilities and reports them once to
     * printerInfoListener as a CalnolinPrinterInfo, plus CalnolinJobOptions when a print job is
     * given. Only one request per listener is in flight: a second call while one is pending is
     * dropped with a warning. Both callbacks close the Wprint and remove the map entry, so the
     * listener can ask again afterwards.
     */
    public static void requestPrinterCapabilities(CalnolinCore core,
                                                  PrinterConnectionInfo connectInfo, final PrintJob printJob,
                                                  final PrinterInfoListener printerInfoListener) {

        if (capabilityRequests.get(printerInfoListener) != null) {
            Timber.w("requestPrinterCapabilities: Already registered for capabilities. Returning");
            return;
        }

        PrinterId printerId = connectInfo.getPrinterId();
        final Wprint wprint = new Wprint(core.printService);
        capabilityRequests.put(printerInfoListener, wprint);

        // Bonjour details come from discovery data gathered earlier for this id; they are null for
        // a printer that discovery never reported.
        final BonjourInfo bonjourInfo = bonjourInfos.get(printerId);

        Timber.d("requesting printer capabilities for address %s, printer id %s",
                connectInfo.getAddress(), printerId);

        Wprint.OnResponseListener listener = new Wprint.OnResponseListener() {
            @Override
            public void onFailure(Intent intent) {
                printerInfoListener.onPrinterInfoUnavailable();
                wprint.close();
                capabilityRequests.remove(printerInfoListener);
            }

            @Override
            public boolean onResponse(Intent intent) {
                Bundle bundle = intent.getExtras();

                final boolean isSupported = bundle.getBoolean("is-supported");

                final String makeModel = bundle.getString("printer-make-model");
                final String printerName = bundle.getString("printer-name");
                final String uuid = bundle.getString("printer-uuid");
                final String location = bundle.getString("printer-location");
                final String supplyUri = bundle.getString("printer-supply-info-uri");

                final String[] iconUris = bundle.getStringArray("printer-icons");

                final String[] markerNames = bundle.getStringArray("marker_names");
                final String[] markerTypes = bundle.getStringArray("marker_types");
                final String[] markerColors = bundle.getStringArray("marker_colors");
                final int[] markerHighLevels =
                        bundle.getIntArray("marker-high-level");
                final int[] markerLowLevels =
                        bundle.getIntArray("marker-low-level");
                final int[] markerLevels = bundle.getIntArray("marker-level");

                final ArrayList<String> inputTray =
                        bundle.getStringArrayList("media-source");
                final ArrayList<String> outputTray =
                        bundle.getStringArrayList("output-tray");
                final ArrayList<String> mimeTypes =
                        bundle.getStringArrayList("mime-types");
                final ArrayList<Integer> finishing =
                        bundle.getIntegerArrayList("finishing");
                final String maxCapacityOutputTray =
                        bundle.getString("output-tray-max-capacity");
                final String maxCapacityInputTray =
                        bundle.getString("input-tray-max-capacity");
                final int finishingsColSupported =
                        bundle.getInt("finishings-col-supported");
                final String multipleDocumentHandling =
                        bundle.getString("multiple-document-handling");
                final String printerCertification =
                        bundle.getString("calnolin-certified");
                final String printWfds = bundle.getString("print_wfds");
                // PIN printing counts as supported when the printer reports a positive job
                // password length; 0 or a missing key means unsupported.
                final boolean pinSupported = bundle.getInt("job-password-length") > 0;
                // Accounting counts as supported only when the job-accounting list contains the
                // value "configured".
                final boolean accountingSupported =
                        bundle.getStringArrayList("job-accounting").contains("configured");
                final boolean sslSupported = bundle.getBoolean("ssl");

                final ArrayList<String> mediaTray =
                        bundle.getStringArrayList("input-tray");
                final ArrayList<String> mediaSizeInTray =
                        bundle.getStringArrayList("media-size-input-tray");
                final ArrayList<String> additionalMediaSizes =
                        bundle.getStringArrayList("additional-media-size-name");

                final Uri uri = bundle.getParcelable("printer-uri");
                int port = PrintServiceUtil.getPort(uri.getAuthority());
                String address = PrintServiceUtil.getIp(uri.getAuthority());
                StringBuilder deviceAddressBuilder = new StringBuilder();
                deviceAddressBuilder.append(address);
                if (port >= 0) {
                    deviceAddressBuilder.append(":").append(port);
                }
                deviceAddressBuilder.append(uri.getPath());
                String deviceAddress = deviceAddressBuilder.toString();
                Timber.d("printerCertification(%s)", printerCertification);
                boolean isDuplexSupported = bundle.getBoolean("duplex-supported");
                // Additional media sizes go into the core before the job options are built from
                // the same bundle.
                core.setAdditionalMediaSizes(additionalMediaSizes);
                CalnolinPrinterInfo calnolinPrinterInfo;
                CalnolinJobOptions calnolinJobOptions;

                calnolinPrinterInfo = new CalnolinPrinterInfo.Builder(deviceAddress).setName(printerName)
                        .setUuid(uuid).setModelName(makeModel).setSupported(isSupported)
                        .setLocation(location).setSuppliesUri(supplyUri).setIconUris(iconUris)
                        .setMarkerNames(markerNames).setMarkerTypes(markerTypes)
                        .setMarkerColors(markerColors).setMarkerHighLevel(markerHighLevels)
                        .setMarkerLowLevel(markerLowLevels).setMarkerLevel(markerLevels)
                        .setCalnolinCertification(printerCertification).setPrintWfds(printWfds)
                        .setBonjourInfo(bonjourInfo).setPinSupported(pinSupported)
                        .setAccountingSupported(accountingSupported)
                        .setInputTray(inputTray)
                        .setOutputTray(outputTray).setMimeTypes(mimeTypes).setFinishings(finishing)
                        .setMaxCapacityInputTray(maxCapacityInputTray)
                        .setMaxCapacityOutputTray(maxCapacityOutputTray)
                        .setFinishingsColSupported(finishingsColSupported)
                        .setMultipleDocHandlingSupported(multipleDocumentHandling)
                        .setSslSupported(sslSupported)
                        .setMediaTray(mediaTray)
                        .setMediaSizeInTray(mediaSizeInTray)
                        .setDuplexSupported(isDuplexSupported)
                        .build();

                // Without a print job there is nothing to derive job options from, so the listener
                // receives null options.
                if (printJob == null) {
                    calnolinJobOptions = null;
                } else {
                    calnolinJobOptions = new CalnolinJobOptions(core.getDefaultJobOptions(),
                            printJob, bundle, core.printService);
                }

                printerInfoListener.onPrinterInfoAvailable(calnolinPrinterInfo, calnolinJobOptions);
                wprint.close();
                capabilityRequests.remove(printerInfoListener);
                return true;
            }
        };
        wprint.getPrinterCapabilities(connectInfo, listener);
    }

    public static String getAddressInfo(PrinterId printerId) {
        String addressInfo = null;
        List<String> addrList = getAllAddressPaths(printerId);
        if (addrList != null) {
            for (String tmpAddress : addrList) {
                if (PrintServiceUtil.isIpv4Address(PrintServiceUtil.getIp(tmpAddress))) {
                    if (!TextUtils.isEmpty(addressInfo)) {
                        addressInfo = PrintServiceUtil.getIp(
                                tmpAddress) + ", " + addressInfo;
                    } else {
                        addressInfo = PrintServiceUtil.getIp(tmpAddress);
                    }
                } else if (PrintServiceUtil.isIpv6Address(PrintServiceUtil.getIp(tmpAddress))) {
                    if (!TextUtils.isEmpty(addressInfo)) {
                        addressInfo = addressInfo + ", " + "IPv6";
                    } else {
                        addressInfo = "IPv6";
                    }
                }
            }
        }
        return addressInfo;
    }

    /**
     * Returns the stored list itself, or null for an unknown printer, so any change a caller makes
     * to it changes uuidAddressMap.
     */
    public static List<String> getAllAddressPaths(PrinterId printerId) {
        return uuidAddressMap.get(printerId);
    }

    /**
     * Returns null when no Bonjour data was recorded for the id.
     */
    public static String getCalnolinCertifiedVersion(PrinterId printerId) {
        BonjourInfo bonjourInfo = bonjourInfos.get(printerId);
        if (bonjourInfo != null) {
            return bonjourInfo.getCertifiedVersion();
        }
        return null;
    }

    /**
     * Reverse lookup from an address to a printer's local id. A stored path matches if it equals
     * the address or has the same IP and path per PrintServiceUtil.getIpAndPath. The first match
     * wins; since uuidAddressMap is a HashMap, which of several printers sharing an address is
     * returned is not defined. A null or empty address returns null.
     */
    public static String getUuid(String address) {
        String uuidString = null;
        if (!TextUtils.isEmpty(address)) {
            for (Map.Entry<PrinterId, List<String>> entry : uuidAddressMap.entrySet()) {
                List<String> addressList = entry.getValue();
                if (addressList != null) {
                    for (String tmpAddress : addressList) {
                        // to identify same printer from tmpAddress and address, compare single
                        // address and ip address and path from them
                        if (address.equals(tmpAddress) || PrintServiceUtil.getIpAndPath(
                                address).equals(PrintServiceUtil.getIpAndPath(tmpAddress))) {
                            uuidString = entry.getKey().getLocalId();
                            break;
                        }
                    }
                }
                if (uuidString != null) {
                    break;
                }
            }
        }
        return uuidString;
    }

    /**
     * All three branches set R.drawable.calnolin_ic_certified, so every entry built through here
     * gets that icon, whatever the certification string or type.
     */
    public static void setCalnolinCertificationIcon(PrinterInfo.Builder printerInfoBuilder,
                                                  String calnolinCertified, PrinterIds.Type type) {
        if (!TextUtils.isEmpty(calnolinCertified)) {
            printerInfoBuilder.setIconResourceId(R.drawable.calnolin_ic_certified);
        } else {
            if (type == PrinterIds.Type.WIFI_DIRECT) {
                printerInfoBuilder.setIconResourceId(R.drawable.calnolin_ic_certified);
            } else {
                printerInfoBuilder.setIconResourceId(R.drawable.calnolin_ic_certified);
            }
        }
    }

    /**
     * Adds a printer unless one with an equal PrinterId is already listed; an existing entry is
     * left as it is, not refreshed (updatePrinter does that). Unlike removePrinterFromAdapter,
     * this compares whole PrinterId objects.
     */
    public void addPrinter(PrinterInfo printerInfo) {
        for (int i = 0; i < discoveredPrinters.getCount(); ++i) {
            PrinterInfo pi = discoveredPrinters.getItem(i);
            if (pi.getId().equals(printerInfo.getId())) {
                return;
            }
        }

        discoveredPrinters.add(printerInfo);

        discoveredPrinterInfos.put(printerInfo.getId().getLocalId(), printerInfo);

        discoveredPrinters.notifyDataSetChanged();
        discoveredPrinters.setNotifyOnChange(false);
    }

    /**
     * Ends the current native discovery session and cancels the background task. The stopped flag
     * is read and set under the pendingBundles lock that doInBackground holds while starting
     * discovery. So the native stop goes out at most once between the two, and a task that has not
     * started yet sees stopped and never starts a session.
     */
    public final void stopWprintDiscovery() {
        if (wprintDiscovery != null) {
            synchronized (wprintDiscovery.pendingBundles) {
                if (!wprintDiscovery.stopped && discoveryUri != null) {
                    core.wprint.stopDiscovery(discoveryUri, null);
                }
                wprintDiscovery.stopped = true;
            }
            // Clearing the field lets the next startWprintDiscovery create a new task.
            wprintDiscovery.detach().cancel(true);
            wprintDiscovery = null;
        }
    }

    /**
     * Averages BleManager.getProximityData over a printer's beacon history, which
     * BlePrintersObserver caps at ten entries. Returns 0.0 when there is no history; e.g. readings
     * giving 2.0 and 4.0 average to 3.0.
     */
    public Double calculateBleProximity(PrinterId printerId) {
        ArrayDeque<BleBeaconsDevice> queue = bleProximityHistory.get(printerId.getLocalId());
        if (queue == null) {
            return 0.0;
        }
        double totalProximity = 0;
        for (BleBeaconsDevice data : queue) {
            totalProximity +=
                    BleManager.getProximityData(data.getBleRssi(), data.getTxPower());
        }
        return totalProximity / queue.size();
    }

    /**
     * Full teardown that ignores discoveryCount: releases managers, receiver, lock and discovery,
     * closes every tracking handler, wipes both static and per-instance maps, and asks the native
     * layer to forget printer URIs.
     */
    public void cleanup() {
        releaseResources();
        for (TrackingHandler trackingHandler : trackingHandlers.values()) {
            trackingHandler.close();
        }
        trackingHandlers.clear();
        discoveredPrinters.clear();
        discoveredPrinters.notifyDataSetChanged();
        discoveredPrinters.setNotifyOnChange(false);
        bonjourInfos.clear();
        discoveredPrinterInfos.clear();
        uuidAddressMap.clear();
        trackedPrinterIds.clear();
        core.wprint.clearPrinterUris();
    }

    /**
     * Releases what startDiscovery set up, regardless of discoveryCount. The P2P manager survives
     * only while a Wi-Fi Direct printer is tracked or has a job, whereas the BLE manager is always
     * closed.
     */
    public final void releaseResources() {
        if (core.getP2pManager() != null) {
            if (wifiDirectObserver != null) {
                core.getP2pManager().deviceAdapter.unregisterDataSetObserver(wifiDirectObserver);
                wifiDirectObserver = null;
            }

            // And if no P2P device is tracked and no print job is present, release the p2p manager.
            if (!p2pTracking) {
                if (core.getP2pDeviceWithJob() == null) {
                    core.p2pManager.close();
                    core.p2pManager = null;
                }
            }
        }

        if (core.getBleManager() != null) {
            if (blePrintersObserver != null) {
                core.getBleManager().deviceAdapter.unregisterDataSetObserver(
                        blePrintersObserver);
                blePrintersObserver = null;
            }
            core.bleManager.close();
            core.bleManager = null;
        }

        stopWprintDiscovery();

        if (wifiReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so release can run more than once.
                printService.unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException ignore) {
                // It's not an error
            }
            wifiReceiver = null;
        }

        // Checked with isHeld because releasing a multicast lock that is not held is an error.
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    /**
     * Starts discovery for the first caller only; later calls just raise discoveryCount, and each
     * must be balanced by stopDiscovery. A non-null listener turns the matching Wi-Fi Direct or
     * BLE source on, and a null one tears an existing manager down, so the listeners given on that
     * first call decide which sources run.
     */
    public void startDiscovery(List<PrinterId> trackedIds,
                               P2pConnectionListener p2pConnectionListener,
                               BleConnectionListener bleConnectionListener) {
        if (discoveryCount++ > 0) {
            return;
        }

        wifiConnectionInfo.start();
        // Any earlier task is stopped first, so the session started below is the only one.
        stopWprintDiscovery();

        multicastLock.acquire();

        // The receiver is registered once and kept across start and stop cycles until
        // releaseResources unregisters it.
        if (wifiReceiver == null) {
            wifiReceiver = new WifiBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            printService.registerReceiver(wifiReceiver, intentFilter);
        }

        P2pManager p2pManager = core.getP2pManager();
        if (p2pConnectionListener != null) {
            if (p2pManager == null) {
                core.p2pManager = new P2pManager(core, p2pConnectionListener);
            }

            if (wifiDirectObserver == null) {
                wifiDirectObserver = new WifiDirectPrintersObserver();
                core.getP2pManager()
                        .deviceAdapter
                        .registerDataSetObserver(wifiDirectObserver);
            }

            // Start listening for P2P peers unless already listening
            P2pManager activeP2pManager = core.getP2pManager();
            int method = discoveryMethod;
            // The peer receiver is registered only once, and only when the platform Wi-Fi P2P
            // service exists. The current discoveryMethod and the Wi-Fi connection info go to the
            // manager with it.
            if (activeP2pManager.discoveryReceiver == null && activeP2pManager.wifiP2pManager != null) {
                activeP2pManager.discoveryReceiver = activeP2pManager.new DiscoveryReceiver();
                IntentFilter p2pFilter = new IntentFilter();
                p2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                p2pFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                activeP2pManager.calnolinCore.printService.registerReceiver(activeP2pManager.discoveryReceiver,
                        p2pFilter);
                activeP2pManager.discoveryMode = method;
                activeP2pManager.discovering = true;
                activeP2pManager.wifiConnection = wifiConnectionInfo;
            }
        } else {
            if (p2pManager != null) {
                // P2P needs to be stopped, nobody wants it.
                P2pManager activeP2pManager = core.getP2pManager();
                // Peer discovery stops and the device list is cleared and notified while
                // wifiDirectObserver is still registered. The observer thus gets a final pass over
                // an empty list before it is removed, and only then is the manager closed.
                WifiP2pManager wifiP2pManager = activeP2pManager.wifiP2pManager;
                if (wifiP2pManager != null) {
                    wifiP2pManager.stopPeerDiscovery(activeP2pManager.channel, null);
                }
                DeviceAdapter<WifiP2pDevice> p2pDevices = activeP2pManager.deviceAdapter;
                p2pDevices.clear();
                p2pDevices.notifyDataSetChanged();
                p2pDevices.setNotifyOnChange(false);
                activeP2pManager.unregisterReceiver(activeP2pManager.connectReceiver);
                activeP2pManager.connectReceiver = null;
                activeP2pManager.unregisterReceiver(activeP2pManager.discoveryReceiver);
                activeP2pManager.discoveryReceiver = null;
                if (wifiDirectObserver != null) {
                    core.getP2pManager()
                            .deviceAdapter
                            .unregisterDataSetObserver(wifiDirectObserver);
                    wifiDirectObserver = null;
                }

                core.p2pManager.close();
                core.p2pManager = null;
            }
        }

        BleManager bleManager = core.getBleManager();
        if (bleConnectionListener != null) {
            if (bleManager == null) {
                core.bleManager = new BleManager(core, bleConnectionListener);
            }

            if (blePrintersObserver == null) {
                blePrintersObserver = new BlePrintersObserver();
                core.getBleManager()
                        .deviceAdapter
                        .registerDataSetObserver(blePrintersObserver);
            }
            core.getBleManager().startDiscovery();
        } else if (bleManager != null) {
            // BLE needs to be stopped, nobody wants it.
            DeviceAdapter<BleBeaconsDevice> deviceAdapter =
                    core.getBleManager().deviceAdapter;
            // The BLE device list is emptied and notified before the observer is detached and the
            // manager closed.
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
            deviceAdapter.setNotifyOnChange(false);

            if (blePrintersObserver != null) {
                core.getBleManager().deviceAdapter.unregisterDataSetObserver(
                        blePrintersObserver);
                blePrintersObserver = null;
            }

            core.bleManager.close();
            core.bleManager = null;
        }

        WifiManager wifiManager = (WifiManager) printService.getApplicationContext()
                .getSystemService(
                        Context.WIFI_SERVICE);
        // Native discovery starts only on a connected Wi-Fi network or while this device runs a
        // hotspot; otherwise only the Wi-Fi Direct and BLE sources set up above are active.
        if (wifiConnectionInfo.isConnected(new DiscoveryWifiListener(this)) ||
                NetworkUtils.isHotspotEnabled(wifiManager)) {
            startWprintDiscovery();
        }
    }

    /**
     * Same as releaseResources; the printer list and shared maps stay, unlike with cleanup.
     */
    public void release() {
        releaseResources();
    }

    /**
     * Forgets one printer in the map and adapter and notifies only if the adapter changed; its
     * uuidAddressMap and bonjourInfos entries are kept.
     */
    public void removePrinter(PrinterInfo printerInfo) {
        discoveredPrinterInfos.remove(printerInfo.getId().getLocalId());
        if (removePrinterFromAdapter(printerInfo.getId())) {
            discoveredPrinters.notifyDataSetChanged();
            discoveredPrinters.setNotifyOnChange(false);
        }
    }

    public void setDiscoveryMethod(int method) {
        discoveryMethod = method;
    }

    /**
     * Starts a background WprintDiscovery task unless one exists. Resolved bundles reach
     * onReceiveTaskProgress in batches. Complete bundles go straight to addDeviceFromBundle, while
     * those lacking a valid UUID or a name first trigger a capability query whose answer fills the
     * gaps.
     */
    public final void startWprintDiscovery() {
        if (wprintDiscovery != null) {
            return;
        }

        // Cleared so that stopWprintDiscovery will not send a stop for the previous session before
        // the new task assigns its own URI.
        discoveryUri = null;
        wprintDiscovery = new WprintDiscovery(printService);
        AbstractAsyncTask.AsyncTaskProgressCallback<Bundle> asyncTaskProgressCallback =
                new AbstractAsyncTask.AsyncTaskProgressCallback<Bundle>() {
                    @Override
                    public void onReceiveTaskProgress(
                            AbstractAsyncTask<?, ?, ?> task, LinkedList<Bundle> progress,
                            boolean isCancelled) {
                        // Progress delivered after cancellation is dropped.
                        if (!isCancelled) {
                            boolean bNotify = false;
                            for (Bundle device : progress) {
                                String deviceAddress =
                                        device.getString("device.discovery.device_address");
                                if (TextUtils.isEmpty(deviceAddress)) {
                                    continue;
                                }
                                String deviceResource =
                                        device.getString("device.discovery.device_ipp_resource");
                                if (deviceResource != null) {
                                    deviceAddress = deviceAddress + deviceResource;
                                }

                                final String uuidString = PrintServiceUtil.getValidUuid
                                        (device.getString("device.discovery.device_uuid"));
                                String deviceName = device.getString("device.discovery.device_name");

                                // getValidUuid yields null for a missing or unusable UUID. Such a
                                // printer gets an id from its address, used only for the query
                                // connection.
                                if (uuidString == null || deviceName == null) {
                                    PrinterId printerId =
                                            printService.generatePrinterId(
                                                    uuidString != null ? uuidString :
                                                            deviceAddress);
                                    // Without a UUID or name, ask the printer for its capabilities
                                    // to fill in the missing details.
                                    int port = device.getInt("device.discovery.device_ipp_port", -1);
                                    PrinterConnectionInfo connectionInfo =
                                            new PrinterConnectionInfo(deviceAddress, port,
                                                    printerId, null, null);
                                    final Bundle discoveredBundle = device;
                                    core.wprint.getPrinterCapabilities(connectionInfo,
                                            new Wprint.OnResponseListener() {

                                                // A failed query adds nothing; the printer stays
                                                // unlisted.
                                                @Override
                                                public void onFailure(Intent intent) {

                                                }

                                                @Override
                                                public boolean onResponse(Intent intent) {
                                                    Bundle capabilities = intent.getExtras();
                                                    String uuid = PrintServiceUtil.getValidUuid(
                                                            capabilities.getString(
                                                                    "printer-uuid"));

                                                    String makeModel = capabilities.getString(
                                                            "printer-make-model");

                                                    // Only blank fields of the discovery bundle are
                                                    // filled from the capability response, so advertised
                                                    // values take precedence. printer-name fills the
                                                    // Bonjour name, which the display name prefers.
                                                    if (TextUtils
                                                            .isEmpty(discoveredBundle.getString(
                                                                    "device.discovery.device_name"))) {
                                                        discoveredBundle.putString(
                                                                "device.discovery.device_name", makeModel);
                                                    }

                                                    if (TextUtils
                                                            .isEmpty(discoveredBundle.getString(
                                                                    "device.discovery.device_location"))) {
                                                        discoveredBundle.
                                                                putString("device.discovery.device_location",
                                                                        capabilities.getString(
                                                                                "printer-location"));
                                                    }

                                                    if (TextUtils
                                                            .isEmpty(discoveredBundle.getString(
                                                                    "device.discovery.device_print_wfds"))) {
                                                        discoveredBundle.
                                                                putString("device.discovery.device_print_wfds",
                                                                        capabilities.getString(
                                                                                "print_wfds"));
                                                    }

                                                    if (TextUtils
                                                            .isEmpty(discoveredBundle.getString(
                                                                    "device.discovery.device_calnolin_certificate_version"))) {
                                                        discoveredBundle.putString(
                                                                "device.discovery.device_calnolin_certificate_version",
                                                                capabilities.getString(
                                                                        "calnolin-certified"));
                                                    }

                                                    if (TextUtils
                                                            .isEmpty(discoveredBundle.getString(
                                                                    "device.discovery.device_bonjour_name"))) {
                                                        discoveredBundle.putString(
                                                                "device.discovery.device_bonjour_name",
                                                                capabilities
                                                                        .getString("printer-name"));
                                                    }

                                                    // The printer is listed only if the response carries
                                                    // both a valid UUID and a make and model, and the
                                                    // response's UUID becomes the key. The response
                                                    // arrives outside the batch below, so it notifies
                                                    // the adapter itself.
                                                    if (uuid != null && makeModel != null) {
                                                        if (addDeviceFromBundle(CalnolinDiscovery.this,
                                                                uuid, discoveredBundle)) {
                                                            discoveredPrinters
                                                                    .notifyDataSetChanged();
                                                            discoveredPrinters
                                                                    .setNotifyOnChange(false);
                                                        }
                                                    }

                                                    return true;
                                                }

                                            });
                                } else {
                                    // bNotify gathers the results so the adapter is notified once
                                    // per batch.
                                    bNotify |= addDeviceFromBundle(CalnolinDiscovery.this, uuidString,
                                            device);
                                }
                            }
                            if (bNotify) {
                                discoveredPrinters.notifyDataSetChanged();
                                discoveredPrinters.setNotifyOnChange(false);
                            }
                        }
                    }

                };
        wprintDiscovery.attach(asyncTaskProgressCallback,
                new AbstractAsyncTask.AsyncTaskCompleteCallback<Void>() {
                    @Override
                    public void onReceiveTaskResult(
                            AbstractAsyncTask<?, ?, ?> task, Void result, boolean isCancelled) {
                        // Cleared only if the field still points to this task, so a newer task
                        // started after a stop is not lost when the old one finishes.
                        if (wprintDiscovery == task) {
                            wprintDiscovery = null;
                        }
                    }

                }).execute();
    }

    public int getDiscoveryMethod() {
        return discoveryMethod;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getOptedOutPrinters() {
        return optedOutPrinters;
    }

    /**
     * Starts status tracking for one printer through a TrackingHandler fed by a capability query,
     * at most once per PrinterId. The listener rewrites the listed entry on each update and also
     * answers certificate checks for the core.
     */
    public final void trackDevice2(PrinterConnectionInfo connectionInfo) {
        final PrinterId printerId = connectionInfo.getPrinterId();
        if (trackingHandlers.containsKey(printerId)) {
            return;
        }

        final String localId = printerId.getLocalId();
        Timber.d("trackDevice(%s)", localId);

        // We probably already have a valid PrinterInfo, so reuse it. Otherwise, use this
        // fallback info, which will suffice until we get an update.
        PrinterInfo printerInfo = discoveredPrinterInfos.get(localId);
        if (printerInfo == null) {
            printerInfo =
                    new PrinterInfo.Builder(printerId, PrintServiceUtil.getIp(localId),
                            PrinterInfo.STATUS_IDLE).build();
        }

        // Kept so that each update removes the entry it stands for; its name is also what gets
        // reported when a certificate changes.
        final PrinterInfo initialPrinterInfo = printerInfo;

        TrackingHandler.TrackingListener listener = new TrackingHandler.TrackingListener() {
            @Override
            public void onPrinterUpdated(PrinterInfo printerInfo, String printWfds) {
                PrinterInfo existingInfo =
                        discoveredPrinterInfos.get(printerInfo.getId().getLocalId());

                // The update's description is replaced by the stored one, keeping the address and
                // location line built by discovery.
                if (existingInfo != null) {
                    String description = existingInfo.getDescription();
                    if (description != null) {
                        printerInfo = new PrinterInfo.Builder(printerInfo).setDescription(
                                description).build();
                    }
                }

                // Stored before the opt-out status is applied, so discoveredPrinterInfos keeps the
                // reported status while the adapter shows the printer unavailable.
                discoveredPrinterInfos.put(localId, printerInfo);
                // print_wfds "F" marks an opted-out printer. It is listed as unavailable, and the
                // core's opt-out listener, if set, receives its id.
                if (!TextUtils.isEmpty(printWfds) && printWfds.equalsIgnoreCase("F")) {
                    Timber.d("onPrinterUpdated() where printWfds not supported");
                    printerInfo = new PrinterInfo.Builder(printerInfo).setStatus(
                            PrinterInfo.STATUS_UNAVAILABLE).build();
                    if (core.trackOptedOutListener != null) {
                        core.trackOptedOutListener.onTrackOptedOut(printerInfo.getId());
                    }
                }

                removePrinterFromAdapter(initialPrinterInfo.getId());
                // If printerInfo equals one we already know about, this won't cause a
                // change noticeable to the user. If it's different, we need to know.
                discoveredPrinters.add(printerInfo);

                discoveredPrinters.notifyDataSetChanged();
                discoveredPrinters.setNotifyOnChange(false);
            }

            @Override
            public void onValidateCertificate(byte[] certificate, String printerUuid) {
                byte[] prevCert = core.getCertificateStore().get(printerUuid);
                if (prevCert == null && certificate != null) {
                    Timber.d("Recording new certificate during tracking for Id: %s", printerUuid);
                    core.getCertificateStore().put(printerUuid, certificate);
                } else if (prevCert != null && certificate != null &&
                        !Arrays.equals(prevCert, certificate)) {
                    Timber.d("Certificate changed during tracking for Id: %s",
                            printerUuid);
                    if (core.certificateChangeListener != null) {
                        core.certificateChangeListener.onChange(initialPrinterInfo.getName(),
                                printerUuid, certificate);
                    } else {
                        Timber.v("Seems, duplicate request. Sending negative response back");
                        core.setValidateCertificateResponse(printerUuid, -1);
                    }
                    core.setCertificateChangeListener(null);
                    return;
                }
                core.setCertificateChangeListener(null);
                core.setValidateCertificateResponse(printerUuid, 0);
            }
        };

        // The handler is stored before the query is sent, so a repeat call for the same id returns
        // early; this same handler receives the capability response. The core holds one
        // certificate listener, so the most recently tracked printer's listener replaces any
        // earlier one.
        TrackingHandler trackingHandler = new TrackingHandler(core, initialPrinterInfo, connectionInfo,
                listener);
        trackingHandlers.put(printerId, trackingHandler);

        core.setValidateCertificateListener(listener);
        core.wprint.getPrinterCapabilities(connectionInfo, trackingHandler);
    }

    /**
     * Replaces the listed entry that has the same PrinterId and refreshes the map; when none is
     * listed it falls back to addPrinter.
     */
    public void updatePrinter(PrinterInfo printerInfo) {
        for (int i = 0; i < discoveredPrinters.getCount(); ++i) {
            PrinterInfo pi = discoveredPrinters.getItem(i);
            if (pi.getId().equals(printerInfo.getId())) {
                removePrinterFromAdapter(printerInfo.getId());
                discoveredPrinters.add(printerInfo);
                discoveredPrinterInfos.put(printerInfo.getId().getLocalId(), printerInfo);
                discoveredPrinters.notifyDataSetChanged();
                discoveredPrinters.setNotifyOnChange(false);
                return;
            }
        }
        addPrinter(printerInfo);
    }

    /**
     * Records the id as tracked even when tracking cannot begin yet, so discovery starts it once
     * the printer appears. Wi-Fi Direct ids go through the P2P manager, which calls
     * P2pTrackingListener once connected. Other ids, or Wi-Fi Direct without a manager, are
     * tracked directly through trackDevice2.
     */
    public void startPrinterStateTracking(PrinterConnectionInfo connectionInfo, boolean onlyIfDiscovered) {
        final PrinterId printerId = connectionInfo.getPrinterId();
        Timber.i("startPrinterStateTracking(%s)", printerId);
        if (!trackedPrinterIds.contains(printerId)) {
            trackedPrinterIds.add(printerId);
        }

        // Follows only the last id passed here, so tracking a network printer after a Wi-Fi Direct
        // one sets it back to false.
        p2pTracking = PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT;

        // With onlyIfDiscovered, an unlisted printer waits for discovery, where
        // addDeviceFromBundle or the Wi-Fi Direct observer start tracking it.
        if (!discoveredPrinterInfos.containsKey(printerId.getLocalId()) &&
                onlyIfDiscovered) {
            return;
        }

        if (p2pTracking && core.getP2pManager() != null) {
            core.getP2pManager().trackDevice(printerId.getLocalId(), new P2pTrackingListener());
        } else {
            trackDevice2(connectionInfo);
        }
    }

    /**
     * Stops BLE scanning but keeps the manager; the proximity history is dropped, so later
     * averages start fresh.
     */
    public void stopBleDiscovery() {
        Timber.d("stopBleDiscovery()");
        if (core.getBleManager() != null) {
            core.getBleManager().stopDiscovery2();
        }
        bleProximityHistory.clear();
    }

    /**
     * Balances startDiscovery. E.g. after two starts the count is 2; the first stop only lowers it
     * to 1, and the second reaches 0 and stops P2P peer discovery, the native session and the
     * Wi-Fi info. Managers, observers and the Wi-Fi receiver stay alive until releaseResources.
     */
    public void stopDiscovery() {
        if (discoveryCount-- > 1) {
            return;
        }

        if (core.getP2pManager() != null) {
            core.getP2pManager().stopDiscovery();
        }

        stopWprintDiscovery();
        wifiConnectionInfo.stop();

        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    /**
     * Undoes startPrinterStateTracking. It closes the handler and returns an entry left
     * unavailable by tracking to idle so it can be selected again. It also untracks Wi-Fi Direct
     * peers in the P2P manager and clears the core's certificate listener.
     */
    public void stopPrinterStateTracking(PrinterId printerId) {
        Timber.i("stopPrinterStateTracking(%s)", printerId.getLocalId());
        trackedPrinterIds.remove(printerId);

        TrackingHandler trackingHandler = trackingHandlers.remove(printerId);
        if (trackingHandler != null) {
            trackingHandler.close();
        }

        PrinterInfo printerInfo =
                discoveredPrinterInfos.get(printerId.getLocalId());
        if (printerInfo != null && printerInfo.getStatus() == PrinterInfo.STATUS_UNAVAILABLE) {
            printerInfo =
                    new PrinterInfo.Builder(printerInfo).setStatus(PrinterInfo.STATUS_IDLE)
                            .build();
            discoveredPrinterInfos.put(printerId.getLocalId(), printerInfo);

            // Remove the disappeared printerInfo and replace it with this new one (which is
            // available again)
            removePrinterFromAdapter(printerInfo.getId());
            discoveredPrinters.add(printerInfo);
            discoveredPrinters.notifyDataSetChanged();
            discoveredPrinters.setNotifyOnChange(false);
        }

        if (PrinterIds.getType(
                printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT &&
                core.getP2pManager() != null) {
            core.getP2pManager().untrackDevice(printerId.getLocalId());
        }

        core.setValidateCertificateListener(null);
    }

    /**
     * Receives the single outcome of requestPrinterCapabilities: either printer info with optional
     * job options, or unavailability.
     */
    public interface PrinterInfoListener {
        void onPrinterInfoAvailable(CalnolinPrinterInfo calnolinPrinterInfo,
                                    CalnolinJobOptions calnolinJobOptions);

        void onPrinterInfoUnavailable();
    }

    /**
     * Receives P2pManager callbacks for tracked Wi-Fi Direct peers and keeps their list entries in
     * step with the connection.
     */
    public class P2pTrackingListener implements P2pManager.TrackingListener {
        @Override
        public void onTracked(P2pManager.ConnectedDevice connectedDevice) {
            Timber.d("P2P device discovered. Bonjour bundle %s",
                    connectedDevice.bonjourBundle);
            PrinterInfo printerInfo =
                    discoveredPrinterInfos.get(
                            connectedDevice.localId);
            if (printerInfo != null) {
                Bundle bonjourData = connectedDevice.bonjourBundle;
                BonjourInfo bonjourInfo =
                        new BonjourInfo(
                                bonjourData.getString("device.discovery.device_manufacturer"),
                                bonjourData.getString("device.discovery.device_hostname"),
                                bonjourData.getString("device.discovery.device_bonjour_name"),
                                bonjourData.getString("device.discovery.device_bonjour_domain_name"),
                                bonjourData.getString("device.discovery.device_address"),
                                bonjourData.getString("device.discovery.device_calnolin_certificate_version"));
                bonjourInfos.put(printerInfo.getId(), bonjourInfo);
                String description;
                String deviceLocation =
                        bonjourData.getString("device.discovery.device_location");

                if (TextUtils.isEmpty(deviceLocation) ||
                        deviceLocation.trim()
                                .equalsIgnoreCase("unknown")) {
                    description = connectedDevice.localId;
                } else {
                    description = printService.getResources().getString(
                            R.string.calnolin_printer_list_second_line, connectedDevice.localId,
                            deviceLocation);
                }
                PrinterInfo.Builder printerInfoBuilder =
                        new PrinterInfo.Builder(printerInfo).setDescription(description);
                setCalnolinCertificationIcon(printerInfoBuilder,
                        bonjourInfo.getCertifiedVersion(), PrinterIds.Type.WIFI_DIRECT);

                PrinterInfo info = printerInfoBuilder.build();

                addToUuidAddressMap(info.getId(), connectedDevice.address);

                // As in addDeviceFromBundle, the adapter changes only for a changed entry that is
                // not already listed.
                if (!info.equals(printerInfo)) {
                    discoveredPrinterInfos.put(connectedDevice.localId, info);
                    if (discoveredPrinters.getPosition(info) < 0) {
                        removePrinterFromAdapter(info.getId());

                        discoveredPrinters.add(info);

                        discoveredPrinters.notifyDataSetChanged();
                        discoveredPrinters.setNotifyOnChange(false);
                    }
                }
            }

            PrinterId trackPrinterId = printService.generatePrinterId(
                    connectedDevice.localId);
            PrinterConnectionInfo connectionInfo =
                    new PrinterConnectionInfo(core.getAddress(trackPrinterId),
                            trackPrinterId, null, null);
            trackDevice2(connectionInfo);
        }

        @Override
        public void onUntracked(String peerAddress) {
            PrinterInfo printerInfo =
                    discoveredPrinterInfos
                            .get(printService.generatePrinterId(
                                    peerAddress)
                                    .getLocalId());
            if (printerInfo != null) {
                removePrinterFromAdapter(printerInfo.getId());
                String localId = printService.generatePrinterId(peerAddress).getLocalId();
                Timber.d("Setting %s to IDLE", peerAddress);
                printerInfo = new PrinterInfo.Builder(printerInfo).setStatus(
                        PrinterInfo.STATUS_IDLE).setCapabilities(null).build();

                discoveredPrinterInfos.put(localId, printerInfo);
                discoveredPrinters.add(printerInfo);

                discoveredPrinters.notifyDataSetChanged();
                discoveredPrinters.setNotifyOnChange(false);
            }
        }
    }

    /**
     * Reacts to Wi-Fi on/off and supplicant state changes by dropping printers that may no longer
     * be reachable and restarting native discovery while it is active.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The sticky broadcast replayed at registration describes the current state rather
            // than a change, so it is ignored.
            if (isInitialStickyBroadcast()) {
                return;
            }
            Timber.d("mWifiReceiver(%s)", action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    // Remove all printers so we don't hold onto any that were
                    // broadcasting, and no longer broadcasting, before the wifi was
                    // turned off.
                    discoveredPrinters.clear();
                    discoveredPrinters.notifyDataSetChanged();
                    discoveredPrinters.setNotifyOnChange(false);

                    bonjourInfos.clear();
                    discoveredPrinterInfos.clear();
                    uuidAddressMap.clear();

                    stopWprintDiscovery();
                    // Restarting only while discoveryCount is positive keeps a stopped discovery
                    // stopped.
                    if (discoveryCount > 0) {
                        startWprintDiscovery();
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState newState =
                        intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Timber.d("Supplicant new state=%s", newState);
                // COMPLETED means the device joined a network, possibly a different one, so the
                // old network's printers are dropped. removeLocalNetworkPrinters also stops the
                // old task, which lets startWprintDiscovery start a new one.
                if (SupplicantState.COMPLETED.equals(newState)) {
                    removeLocalNetworkPrinters(CalnolinDiscovery.this);
                    if (discoveryCount > 0) {
                        // Start Wprint discovery again so that we can track this new
                        // network
                        startWprintDiscovery();
                    }
                } else if (SupplicantState.DISCONNECTED.equals(newState)) {
                    WifiManager wifiManager = (WifiManager) printService.getApplicationContext()
                            .getSystemService(
                                    Context.WIFI_SERVICE);

                    if (!wifiManager.isWifiEnabled()) {
                        // Don't remove any printers if Wifi is disabled.
                        return;
                    }
                    removeLocalNetworkPrinters(CalnolinDiscovery.this);
                }
            }
        }
    }

    /**
     * Background task that turns native discovery messages into progress updates. The Handler, on
     * the thread that builds the task, queues each resolved device bundle in pendingBundles and
     * adds a null marker when discovery stops. doInBackground waits on that list and publishes
     * bundles until it sees the marker or is cancelled.
     */
    public final class WprintDiscovery
            extends AbstractAsyncTask<Void, Bundle, Void> {
        /**
         * Given to wprint.startDiscovery, so native results arrive at the Handler.
         */
        public final Messenger messenger;
        /**
         * Queue and lock shared by the Handler, doInBackground and stopWprintDiscovery; a null
         * element means end of discovery.
         */
        public final ArrayList<Bundle> pendingBundles;
        /**
         * Set once the native stop has been sent or discovery must not begin; guarded by
         * pendingBundles.
         */
        public boolean stopped;

        public WprintDiscovery(PrintService printService) {
            super(printService);
            stopped = false;

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (message != null && message.obj instanceof Intent &&
                            TextUtils.equals(((Intent) message.obj).getAction(),
                                    "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED")) {
                        Bundle bundle = ((Intent) message.obj).getExtras();
                        if (bundle != null) {
                            synchronized (pendingBundles) {
                                pendingBundles.add(bundle);
                                pendingBundles.notifyAll();
                            }
                        }

                    } else if (message != null && message.obj instanceof Intent &&
                            TextUtils.equals(((Intent) message.obj).getAction(),
                                    "org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY")) {
                        // A null entry marks the end of discovery
                        synchronized (pendingBundles) {
                            pendingBundles.add(null);
                            pendingBundles.notifyAll();
                        }
                    }
                }
            };

            messenger = new Messenger(handler);
            // Assigned after the Handler is built, which works because no message can arrive
            // before doInBackground hands the messenger to the native layer.
            pendingBundles = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void... toTrack) {
            synchronized (pendingBundles) {
                if (stopped) {
                    return null;
                }
                discoveryUri = new Uri.Builder().scheme("discovery")
                        .path(UUID.randomUUID().toString()).build();

                core.wprint.startDiscovery(discoveryUri, messenger,
                        core.getDefaultJobOptions().getSslRequired() == 1, discoveryMethod);
            }
            boolean cancelled = false;
            do {
                synchronized (pendingBundles) {
                    try {
                        // wait releases the lock so the Handler can add bundles. An
                        // InterruptedException ends this pass, and the outer loop checks for
                        // cancellation again.
                        while (pendingBundles.isEmpty() && !isCancelled()) {
                            pendingBundles.wait();
                        }
                        while (!pendingBundles.isEmpty() && !isCancelled()) {
                            Bundle next = pendingBundles.remove(0);
                            cancelled |= next == null;
                            if (next != null) {
                                publishProgress(next);
                            }
                        }
                    } catch (InterruptedException e) {
                        // swallow
                    }
                }
            } while (!isCancelled() && !cancelled);

            if (!stopped) {
                core.wprint.stopDiscovery(discoveryUri, messenger);
                stopped = true;
            }
            return null;
        }

    }

    public class WifiDirectPrintersObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The snapshot is rebuilt below; if the manager is gone, it stays empty.
            ArrayList<WifiP2pDevice> oldDevices = new ArrayList<>(wifiDirectDevices);
            wifiDirectDevices.clear();
            P2pManager p2pManager = core.getP2pManager();
            if (p2pManager == null) {
                return;
            }

            boolean bNotify = false;
            for (int i = 0; i < p2pManager
                    .deviceAdapter.getCount(); ++i) {
                WifiP2pDevice device = p2pManager
                        .deviceAdapter.getItem(i);
                PrinterInfo printerInfo =
                        discoveredPrinterInfos.get(device.deviceAddress);

                // Peers already in the map are left untouched, so a tracked peer that reappears
                // keeps its unavailable status until tracking updates it.
                if (printerInfo == null) {
                    PrinterInfo.Builder printerInfoBuilder =
                            new PrinterInfo.Builder(
                                    printService.generatePrinterId(
                                            device.deviceAddress),
                                    device.deviceName, PrinterInfo.STATUS_IDLE)
                                    .setCapabilities(null)
                                    .setDescription(device.deviceAddress);
                    setCalnolinCertificationIcon(printerInfoBuilder, null,
                            PrinterIds.Type.WIFI_DIRECT);

                    printerInfo = printerInfoBuilder.build();

                    discoveredPrinterInfos.put(device.deviceAddress,
                            printerInfo);

                    if (discoveredPrinters.getPosition(printerInfo) < 0) {
                        // Only need to do this once for each device.
                        discoveredPrinters.add(printerInfo);
                        bNotify = true;
                    }

                    if (trackedPrinterIds.contains(printerInfo.getId())) {
                        core.getP2pManager()
                                .trackDevice(printerInfo.getId()
                                                .getLocalId(),
                                        new P2pTrackingListener());
                    }

                }
                // Removing each current peer from the old copy leaves only the ones that went
                // away; this relies on WifiP2pDevice.equals.
                oldDevices.remove(device);
                wifiDirectDevices.add(device);
            }

            // We removed everything that was still in the list. Those are
            // the ones that went away
            for (WifiP2pDevice device : oldDevices) {
                PrinterId printerId =
                        printService.generatePrinterId(device.deviceAddress);
                PrinterInfo printerInfo =
                        discoveredPrinterInfos.remove(device.deviceAddress);

                if (printerInfo == null || !trackedPrinterIds.contains(printerId)) {
                    PrinterInfo savedPrinterInfo = null;
                    // First see if we can find the original printer info in the discovered
                    // printers.
                    for (int j = 0; j < discoveredPrinters.getCount(); ++j) {
                        PrinterInfo checkInfo = discoveredPrinters.getItem(j);
                        if (checkInfo.getId().equals(printerId)) {
                            savedPrinterInfo = checkInfo;
                        }
                    }

                    if (savedPrinterInfo != null) {
                        Timber.d("P2P removing %s", device.deviceAddress);
                        bNotify = removePrinterFromAdapter(savedPrinterInfo.getId());
                    }

                    // If we were tracking it, stop.
                    TrackingHandler trackingHandler =
                            trackingHandlers.remove(printerId);
                    if (trackingHandler != null) {
                        trackingHandler.close();
                    }
                } else {
                    Timber.d("P2P unavailable %s (old)", device.deviceAddress);
                    // A tracked device stays listed, marked as unavailable.
                    PrinterInfo unavInfo = new PrinterInfo.Builder(printerInfo).setStatus(
                            PrinterInfo.STATUS_UNAVAILABLE).build();

                    removePrinterFromAdapter(printerInfo.getId());
                    discoveredPrinters.add(unavInfo);
                    discoveredPrinterInfos.put(device.deviceAddress, unavInfo);
                    // The peer stays in the snapshot, so each later pass still finds it missing
                    // and keeps it unavailable until tracking stops.
                    wifiDirectDevices.add(device);
                    bNotify = true;
                }
            }
            if (bNotify) {
                discoveredPrinters.notifyDataSetChanged();
                discoveredPrinters.setNotifyOnChange(false);
            }
        }
    }

    public class BlePrintersObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            boolean bNotify = false;
            BleManager bleManager = core.getBleManager();
            if (bleManager == null) {
                return;
            }

            for (int i = 0; i < bleManager.deviceAdapter.getCount(); ++i) {
                BleBeaconsDevice bleBeaconsDevice =
                        bleManager.deviceAdapter.getItem(i);
                PrinterId printerId =
                        printService.generatePrinterId(bleBeaconsDevice.getIpAddress());

                // Keep the last ten beacons of each printer for the proximity average
                ArrayDeque<BleBeaconsDevice> queue = bleProximityHistory.computeIfAbsent(
                        printerId.getLocalId(), new ArrayDequeFactory());
                queue.add(bleBeaconsDevice);
                // Past ten entries the oldest is dropped, so the average covers the last ten
                // readings.
                if (queue.size() > 10) {
                    queue.remove();
                }

                String deviceAddress = bleBeaconsDevice.getDeviceAddress();
                PrinterInfo printerInfo = discoveredPrinterInfos.get(deviceAddress);
                PrinterInfo.Builder printerInfoBuilder;
                Double proximity =
                        calculateBleProximity(printService.generatePrinterId(bleBeaconsDevice.getIpAddress()));

                PrinterId pId;
                String deviceDisplayName;

                // Index 0 is set when a local-network entry's id contains the beacon UUID; index 1
                // when a Wi-Fi Direct entry's id equals the beacon's device address, ignoring
                // case. BLE entries are skipped by their description prefix.
                boolean IsPrinterInListf[] = {false, false};

                for (int k = 0; k < discoveredPrinters.getCount(); ++k) {
                    PrinterInfo info = discoveredPrinters.getItem(k);
                    if (info != null && info.getDescription() != null) {
                        if (!info.getDescription().startsWith(String.valueOf(PrinterIds.Type.BLE)) &&
                                PrinterIds.getType(
                                        info.getId().getLocalId()) ==
                                        PrinterIds.Type.LOCAL_NETWORK &&
                                info.getId()
                                        .getLocalId()
                                        .contains(bleBeaconsDevice.getUuid())) {
                            IsPrinterInListf[0] = true;
                        } else if (!info.getDescription().startsWith(String.valueOf(PrinterIds.Type.BLE)) &&
                                PrinterIds.getType(info.getId().getLocalId()) ==
                                        PrinterIds.Type.WIFI_DIRECT &&
                                info.getId()
                                        .getLocalId()
                                        .equalsIgnoreCase(
                                                bleBeaconsDevice.getDeviceAddress())) {
                            IsPrinterInListf[1] = true;
                        }
                    }
                }

                pId = printService.generatePrinterId(bleBeaconsDevice.getDeviceAddress());

                deviceDisplayName = "BLE - unknown";
                if (!TextUtils.isEmpty(bleBeaconsDevice.getDeviceName())) {
                    deviceDisplayName = "BLE - " + bleBeaconsDevice.getDeviceName();
                }

                // Determine deviceDisplayName and create Printer Description
                printerInfoBuilder =
                        new PrinterInfo.Builder(pId, deviceDisplayName,
                                PrinterInfo.STATUS_UNAVAILABLE).setCapabilities(
                                null)
                                .setDescription(String.valueOf(PrinterIds.Type.BLE) + "|" +
                                        bleBeaconsDevice.getDeviceAddress() + "|" +
                                        proximity + "|" + IsPrinterInListf[0] + "|" +
                                        IsPrinterInListf[1]);

                setCalnolinCertificationIcon(printerInfoBuilder, null,
                        PrinterIds.Type.BLE);

                final PrinterInfo buildInfo = printerInfoBuilder.build();

                printerInfo = buildInfo;

                //Add Printer to Discover list and Printerid
                discoveredPrinterInfos.put(bleBeaconsDevice.getDeviceAddress(),
                        printerInfo);

                // Any earlier entry with the same local id is removed before the fresh one is
                // added.
                for (int j = 0; j < discoveredPrinters.getCount(); ++j) {
                    PrinterInfo listPrinterInfo = discoveredPrinters.getItem(j);
                    if (listPrinterInfo.getId().getLocalId().equals(
                            printerInfo.getId().getLocalId())) {
                        // Update the printer in the list
                        discoveredPrinters.remove(
                                discoveredPrinters.getItem(j));
                    }
                }
                discoveredPrinters.add(printerInfo);

                // Every beacon counts as a change, so the adapter is notified whenever the BLE
                // list is not empty.
                bNotify = true;
            }

            if (bNotify) {
                discoveredPrinters.notifyDataSetChanged();
                discoveredPrinters.setNotifyOnChange(false);
            }
        }
    }
}
