/*
 * Turns a confirmed cloud printer into a stored printer entry. It takes the printer's cloud print
 * URL from its attribute list and derives a bare address from it. It saves an entry of type 5,
 * with the URI, the service URL, the name and any location as extras, through PrinterStore, and
 * then closes the adapter's activity.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.Iterator;

import org.calnolin.cloudlibrary.model.attribute.CloudPrinterAttribute;
import org.calnolin.cloudlibrary.model.attribute.CloudAttributeName;
import org.calnolin.cloudlibrary.model.printer.CloudPrinterInfo;

import timber.log.Timber;

/**
 * Handler for the "Add" button click. The clicked cloud printer is saved to the stored printers.
 */
final class AddPrinterDialogListener implements DialogInterface.OnClickListener {
    private final PrivateCloudPrintersActivity.CloudPrinterAdapter host;
    private final CloudPrinterInfo printer;
    private final String name;
    private final String location;

    AddPrinterDialogListener(PrivateCloudPrintersActivity.CloudPrinterAdapter adapter, CloudPrinterInfo printer,
                             String name, String location) {
        this.host = adapter;
        this.printer = printer;
        this.name = name;
        this.location = location;
    }

    /**
     * A printer without a CLOUD_PRINT_URL attribute is not added.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        PrivateCloudPrintersActivity.CloudPrinterAdapter adapter = this.host;
        CloudPrinterInfo printer = this.printer;
        String name = this.name;
        String location = this.location;
        // The first CLOUD_PRINT_URL attribute in list order wins because of the break, and any
        // later ones are ignored.
        String uri = null;
        Iterator<CloudPrinterAttribute> iterator = printer.attributeGroup.attributes.iterator();

        while(iterator.hasNext()) {
            CloudPrinterAttribute attr = iterator.next();
            if (attr.name == CloudAttributeName.CLOUD_PRINT_URL) {
                uri = attr.value;
                break;
            }
        }

        // Without the URL, nothing is saved and the activity stays open. The only trace of this is
        // the warning.
        if (uri == null) {
            Timber.w("No cloud print URL attribute found for printer");
            return;
        }
        uri = uri.replace(":6310", ":631");
        // Strip the scheme and the port to get the plain printer address
        String addr = uri.replaceFirst("^ipp(s)?://", "").replaceFirst(":[0-9]+/", "/");
        Timber.d("Adding printer with address %s and uri %s", addr, uri);
        // The original name is kept as its own extra. Renaming later through PrinterStore changes
        // only the name field.
        PrinterEntry2 entry = (new PrinterEntry2(addr, name, 5)).putExtra("extra_uri", uri).putExtra("extra_service_url", adapter.activity.cloudService.getServiceUrl()).putExtra("extra_original_name", name);
        // An empty or null location adds no extra at all, rather than an empty one.
        if (!TextUtils.isEmpty(location)) {
            entry.putExtra("extra_location", location);
        }

        (new PrinterStore(adapter.activity)).addPrinter(entry);
        // The activity is closed only after the entry has been handed to the store.
        adapter.activity.finish();
    }
}
