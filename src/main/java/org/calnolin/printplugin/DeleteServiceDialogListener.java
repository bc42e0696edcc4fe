/*
 * Runs when a service deletion is confirmed. It removes the service from the activity's service
 * manager, then deletes the stored printers tied to that service's URL, then drops the row at the
 * captured position from the activity's list and refreshes the adapter. All of this state belongs
 * to the adapter's activity, not to the listener.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.cloudlibrary.model.CloudServiceInfo;

import timber.log.Timber;

final class DeleteServiceDialogListener implements DialogInterface.OnClickListener {

    private final CloudServiceInfo service;
    private final int position;
    private final ManagePrivateServicesActivity.ServiceAdapter adapter;

    DeleteServiceDialogListener(ManagePrivateServicesActivity.ServiceAdapter adapter, CloudServiceInfo service,
                                int position) {
        this.adapter = adapter;
        this.service = service;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ManagePrivateServicesActivity.ServiceAdapter adapter = this.adapter;
        CloudServiceInfo service = this.service;
        int position = this.position;

        Timber.d("Deleting service %s", service.uniqueId);

        adapter.activity.serviceManager.removeService(service.uniqueId);

        List<PrinterEntry2> printers = adapter.activity.helper.getPrinters(5);

        // Drop the printers that belong to the deleted service
        List<PrinterEntry2> toRemove = new ArrayList<>();
        for (PrinterEntry2 entry : printers) {
            // TextUtils.equals treats two nulls as equal, so a printer with no URL extra matches a
            // service whose URL is null.
            if (TextUtils.equals(entry.getExtra("extra_service_url"), service.getServiceUrl())) {
                toRemove.add(entry);
            }
        }

        // Removal happens in one batch after the loop, so the list being iterated never changes
        // mid-loop.
        adapter.activity.helper.removePrinters(toRemove);

        adapter.activity.services.remove(position);
        adapter.notifyDataSetChanged();
    }

}
