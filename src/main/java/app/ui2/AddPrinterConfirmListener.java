/*
 * Saves a private-cloud printer once the user confirms. It takes the device's first link marked as
 * the cloud print URL and derives a printer address from it. It then builds a PrinterRecord with
 * extras from the selected account and from the listener's name and location, stores it and closes
 * the activity. If no such link exists, nothing is saved and only a warning is logged.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.calnolin.printplugin.PrivateCloudPrintersActivity;

import timber.log.Timber;

import app.devices.Device;
import app.endpoint.EndpointType;
import app.endpoint.LinkEntry;

public final class AddPrinterConfirmListener implements DialogInterface.OnClickListener {
    public final PrivateCloudPrintersActivity.PrinterListAdapter adapter;
    public final Device printer;
    public final String name;
    public final String location;

    public AddPrinterConfirmListener(PrivateCloudPrintersActivity.PrinterListAdapter adapter, Device device, String name, String location) {
        this.adapter = adapter;
        this.printer = device;
        this.name = name;
        this.location = location;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String uri;
        this.adapter.getClass();
        Device device = this.printer;
        // Links are scanned in order, so the first CLOUD_PRINT_URL link wins; reaching the end
        // without a match leaves uri null.
        Iterator iterator = ((List) device.printer.links).iterator();
        while (true) {
            if (iterator.hasNext()) {
                LinkEntry linkEntry = (LinkEntry) iterator.next();
                if (linkEntry.rel == EndpointType.CLOUD_PRINT_URL) {
                    uri = linkEntry.href;
                    break;
                }
            } else {
                uri = null;
                break;
            }
        }
        if (uri == null) {
            Timber.w("No cloud print URL link found for printer");
            return;
        }
        // Strip the ipp(s) scheme and the port to get the printer address
        String address = uri.replaceFirst("^ipp(s)?://", "").replaceFirst(":[0-9]+/", "/");
        Timber.d("Adding printer with address %s and uri %s", address, uri);
        PrinterRecord printerRecord = new PrinterRecord(device.uuid, address, 5, this.name);
        printerRecord.extras.put("extra_uri", uri);
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.adapter.activity;
        String accountId = privateCloudPrintersActivity.selectedAccount.uniqueId;
        // The service URL is the part of the account id after the first underscore, so "abc_def"
        // gives "def"; with no underscore indexOf returns -1 and the whole id is kept.
        printerRecord.extras.put("extra_service_url", accountId.substring(accountId.indexOf("_") + 1));
        printerRecord.extras.put("extra_original_name", this.name);
        String location = this.location;
        // A null or empty location is not stored, so readers of the record must handle a missing
        // extra_location.
        if (!TextUtils.isEmpty(location)) {
            printerRecord.extras.put("extra_location", location);
        }
        new StoredPrinterStore(privateCloudPrintersActivity).savePrinter(printerRecord);
        privateCloudPrintersActivity.finish();
    }
}
