/*
 * Fills the printer info screen once the printer's description arrives, or shows an error when it
 * does not. The printer must pass a state check, be supported and have at least one of name,
 * model, location or address. It then starts the printer status tracker and fills in model,
 * location, addresses, ink or toner levels, certification, media trays, the print button and the
 * icon. When the description is unavailable and a retry is pending, it opens a new connection
 * whose ConnectionResultHandler requests the description again, which closes the loop.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

import app.printsettings.SeekBarMarkerAdapter;
import preferred.PreferredServiceCheck;
import app.ui2.PrintDetails;
import app.ui2.PrinterInfoClickListener;

public final class PrinterInfoHandler implements CalnolinDiscovery.PrinterInfoListener {
    public final CalnolinPrinterInfoActivity activity;
    public final CalnolinPrintService printService;
    public final String requestingUser;

    public PrinterInfoHandler(CalnolinPrinterInfoActivity activity, CalnolinPrintService printService, String requestingUser) {
        this.activity = activity;
        this.printService = printService;
        this.requestingUser = requestingUser;
    }

    @Override
    public void onPrinterInfoAvailable(CalnolinPrinterInfo printerInfo, final CalnolinJobOptions jobOptions) {
        final CalnolinPrinterInfoActivity activity = this.activity;
        // Any nonzero state from PreferredServiceCheck ends here with the error view, before the
        // printer data is looked at.
        activity.printerState = PreferredServiceCheck.getState(activity.appSettings, printerInfo);
        if (activity.printerState != 0){
            activity.showErrorState(false);
            return;
        }

        if (printerInfo.isSupported() && (
                !TextUtils.isEmpty(printerInfo.getName())
                        || !TextUtils.isEmpty(printerInfo.getModelName())
                        || !TextUtils.isEmpty(printerInfo.getLocation())
                        || !TextUtils.isEmpty(printerInfo.getAddress()))) {
            activity.printerType = printerInfo.getPrintWfds();
            // A print value of "F", in any case, puts the printer on the opted-out list. Its local
            // id is then returned to the caller with RESULT_OK instead of showing details.
            if (!TextUtils.isEmpty(activity.printerType) && activity.printerType.equalsIgnoreCase("F")) {
                PrintServiceUtils.addOptedOutPrinter(activity, activity.printerId.getLocalId());
                activity.showErrorState(false);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("printer-local-id", activity.printerId.getLocalId());
                activity.setResult(Activity.RESULT_OK, returnIntent);
                return;
            }
            final CalnolinPrintService printService = this.printService;
            // The tracker handle is kept on the activity. The tracker reports through the
            // activity's status and capabilities listeners, using the requesting user chosen in
            // ConnectionResultHandler.
            activity.statusTrackerHandle = printService.core.startPrinterStatusTracker(activity.connectionInfo,
                    this.requestingUser, activity.statusListener, activity.capabilitiesListener);

            String strModel = printerInfo.getModelName();

            if (!TextUtils.isEmpty(strModel)) {
                activity.modelName.setText(strModel);
            } else {
                activity.modelLayout.setVisibility(View.GONE);
            }

            // The raw address is kept as printerDescription, which is the fallback source of the
            // IP below.
            activity.printerDescription = printerInfo.getAddress();

            String location = printerInfo.getLocation();

            if (!TextUtils.isEmpty(location)) {
                String extraLocation = null;
                // For a stored record of type 5, a non-empty extra_location replaces the reported
                // location, but only when the printer reports a location at all.
                if(activity.printerRecord!=null && activity.printerRecord.type ==5){
                    extraLocation = activity.printerRecord.getExtra("extra_location");
                }
                location = !TextUtils.isEmpty(extraLocation) ? extraLocation : location;
                activity.location.setText(location);
            } else {
                activity.locationLayout.setVisibility(View.GONE);
            }

            String printerAddress = null;
            // Without a path list, only the IP taken from printerDescription is shown.
            List<String> allAddressPaths = CalnolinDiscovery.getAllAddressPaths(activity.printerId);
            if(allAddressPaths==null){
                printerAddress = PrintServiceUtil.getIp(activity.printerDescription);
            }else{
                // IPv4 addresses go first, IPv6 addresses last
                for(String path: allAddressPaths){
                    String address = PrintServiceUtil.getIp(path);
                    // The first usable address is used as is. Later IPv4 addresses go in front and
                    // IPv6 addresses at the end, and anything else is skipped. For paths v6a, v4a,
                    // v4b the text becomes v4b, v4a, v6a on separate lines.
                    if(PrintServiceUtil.isIpv4Address(address)){
                        if(!TextUtils.isEmpty(printerAddress)) {
                            printerAddress = address + "\n" + printerAddress;
                            continue;
                        }
                    } else if(PrintServiceUtil.isIpv6Address(address)){
                        if(!TextUtils.isEmpty(printerAddress)) {
                            printerAddress += "\n" + address;
                            continue;
                        }
                    }else continue;
                    // Reached only by the first IPv4 or IPv6 address, while printerAddress is
                    // still empty.
                    printerAddress = address;
                }
            }

            if (!TextUtils.isEmpty(printerAddress)) {
                activity.printerAddress.setText(printerAddress);
            } else {
                activity.addressLayout.setVisibility(View.GONE);
            }

            if (printerInfo.getMarkerTypes() != null) {
                ArrayList<PrintDetails> printerMarkerList = new ArrayList<>();
                for (int i = 0; i < printerInfo.getMarkerTypes().length; i++) {
                    // A marker is listed only if its type is a known toner or ink type, its level
                    // is zero or more, and its color is not #FFFFFF. The level, color, low and
                    // high arrays are indexed in step with the types.
                    if ((CalnolinPrinterInfoActivity.tonerCartridgeTypes.contains(printerInfo.getMarkerTypes()[i])
                            || CalnolinPrinterInfoActivity.inkCartridgeTypes.contains(printerInfo.getMarkerTypes()[i]))
                            && printerInfo.getMarkerLevel()[i] >= 0
                            && !printerInfo.getMarkerColors()[i].equals("#FFFFFF")) {
                        final PrintDetails markerDetail = new PrintDetails();
                        markerDetail.title = printerInfo.getMarkerTypes()[i];
                        markerDetail.summary = printerInfo.getMarkerColors()[i];
                        int highLevel = printerInfo.getMarkerHighLevel()[i];
                        // iconRes carries the low level and order the current level for
                        // the adapter.
                        markerDetail.iconRes = printerInfo.getMarkerLowLevel()[i];
                        markerDetail.order = printerInfo.getMarkerLevel()[i];
                        printerMarkerList.add(markerDetail);
                    }
                }

                // The adapter is set even when no marker passed the filter.
                activity.markerList.setAdapter(new SeekBarMarkerAdapter(printerMarkerList));

                if (printerMarkerList.size() > 0) {
                    // The section title follows the first listed marker, and toner is checked
                    // before ink.
                    String str = printerMarkerList.get(0).title;
                    if (CalnolinPrinterInfoActivity.tonerCartridgeTypes.contains(str))
                        activity.markerTitle.setText(activity.getResources().getString(R.string.toner_level));
                    else if (CalnolinPrinterInfoActivity.inkCartridgeTypes.contains(str))
                        activity.markerTitle.setText(activity.getResources().getString(R.string.ink_level));
                } else {
                    activity.markerTitle.setVisibility(View.GONE);
                }
            }
            // Exactly one of the two certification layouts is visible afterwards.
            if (Analytics.hasCertification(printerInfo)) {
                activity.calnolinCertifiedLayout.setVisibility(View.VISIBLE);
                activity.certificationLayout.setVisibility(View.GONE);
            } else {
                activity.calnolinCertifiedLayout.setVisibility(View.GONE);
                activity.certificationLayout.setVisibility(View.VISIBLE);
            }

            CalnolinPrinterInfoActivity.bindMediaTrays(activity, printerInfo);
            activity.isEulaAccepted = true;
            CalnolinPrinterInfoActivity.updateStatusVisibility(activity, false);
            // isPrinting and isCapabilityFetched are cleared here. onPrinterInfoUnavailable
            // reconnects only when isCapabilityFetched has been set to true again.
            activity.isPrinting = false;
            activity.isCapabilityFetched = false;
            activity.printButton.setOnClickListener(new PrinterInfoClickListener(this, printService, printerInfo));
            String[] uris;
            if ((uris = printerInfo.getIconUris()) != null && uris.length>0) {
                // The last icon URI is loaded, and whether the local id is a Wi-Fi Direct one is
                // passed to the loader as a flag.
                String url = uris[uris.length-1];
                boolean isWifiDirect = PrinterIds.Type.WIFI_DIRECT == PrinterIds.getType(activity.printerId.getLocalId());
                new PrinterIconLoader(new IconListener(this), isWifiDirect).execute(url);
            }else {
                activity.printerIcon.setImageResource(R.drawable.ic_calnolin_printer);
                activity.printerIcon.setVisibility(View.VISIBLE);
            }
            return;
        }
        // An unsupported printer, or one with no name, model, location or address, gets
        // showErrorState(false).
        activity.showErrorState(false);
    }

    @Override
    public void onPrinterInfoUnavailable() {
        this.activity.isPrinting = false;
        this.activity.showErrorState(true);

        CalnolinPrinterInfoActivity activity = this.activity;
        // isCapabilityFetched marks a pending retry. It is cleared before reconnecting, so a
        // second unavailable report without a new retry shows only the error.
        if (activity.isCapabilityFetched) {
            Timber.d("onPrinterInfoUnavailable(): mRetryClicked");
            activity.isCapabilityFetched = false;
            CalnolinPrintService printService = (CalnolinPrintService) activity.serviceConnection.getService();
            // The progress bar replaces the error view and the info card while the new connection
            // runs.
            activity.capabilityProgressBar.setVisibility(View.VISIBLE);
            activity.errorLayout.setVisibility(View.GONE);
            activity.printerInfoCard.setVisibility(View.GONE);
            activity.isPrinting = true;
            if (printService != null) {
                // The new connection's ConnectionResultHandler requests printer info again and
                // builds a fresh PrinterInfoHandler, so a success lands back in
                // onPrinterInfoAvailable.
                activity.statusTracker = new CloudPrinterConnection(activity, printService.core.getAddress(activity.printerId), activity.printerId,
                        new ConnectionResultHandler(activity, printService));
            }
        }
    }

    /**
     * Hands the loaded icon back to this handler's screen; PrinterIconLoader reads handler.
     */
    public static final class IconListener implements PrinterIconLoader.IconCallback {
        public final PrinterInfoHandler handler;

        public IconListener(PrinterInfoHandler handler) {
            this.handler = handler;
        }
    }
}
