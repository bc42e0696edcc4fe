/*
 * Handles a pick in the service list by display name. Picking the current service does nothing.
 * Otherwise the handler selects the first entry in the activity's services map whose name matches,
 * passing its key.
 */
package org.calnolin.printplugin;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import org.calnolin.cloudlibrary.CloudServices;

final class PrinterItemClickListener
        implements AdapterView.OnItemClickListener {
    private final PrivateCloudPrintersActivity activity;

    PrinterItemClickListener(PrivateCloudPrintersActivity privateCloudPrintersActivity) {
        this.activity = privateCloudPrintersActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int n, long l) {
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.activity;
        String string = privateCloudPrintersActivity.serviceAdapter.getItem(n);
        if (!string.equals(privateCloudPrintersActivity.currentService.name)) {
            for (Map.Entry<String, CloudServices.CloudServiceInfo> entry : privateCloudPrintersActivity.services.entrySet()) {
                // Matching is by name only, so if two services share a name, the first one in map
                // iteration order wins. If no name matches, nothing is selected.
                if (!entry.getValue().name.equals(string)) continue;
                privateCloudPrintersActivity.selectService(entry.getKey());
                return;
            }
        }
    }
}
