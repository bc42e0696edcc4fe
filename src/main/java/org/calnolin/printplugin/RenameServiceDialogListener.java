/*
 * Applies a new name to a private cloud service when the rename dialog is confirmed. It reads the
 * typed text and checks that the service id is still registered in the service manager. It then
 * starts saving the name through the manager's storage and scheduler and replaces the row at the
 * captured position with a new CloudServiceInfo that holds the new name and the old id and URL.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;
import android.widget.EditText;

import org.calnolin.cloudlibrary.model.CloudServiceInfo;
import org.calnolin.cloudlibrary.services.CloudServiceManager;
import org.calnolin.cloudlibrary.oauth.NoOpAction;
import org.calnolin.cloudlibrary.storage.CloudServiceStorage;
import org.calnolin.cloudlibrary.repository.RenameServiceRequest;

final class RenameServiceDialogListener implements DialogInterface.OnClickListener {

    private final EditText editText;
    private final CloudServiceInfo service;
    private final int position;
    private final ManagePrivateServicesActivity.ServiceAdapter adapter;

    RenameServiceDialogListener(ManagePrivateServicesActivity.ServiceAdapter adapter, EditText editText,
                                CloudServiceInfo service, int position) {
        this.adapter = adapter;
        this.editText = editText;
        this.service = service;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ManagePrivateServicesActivity.ServiceAdapter adapter = this.adapter;
        EditText editText = this.editText;
        CloudServiceInfo service = this.service;
        int position = this.position;

        // The text is used as typed, without trimming; the dialog's watcher only disables confirm
        // for names that are blank after trimming, so "  Lab  " is saved with its spaces.
        String newName = editText.getText().toString();

        CloudServiceManager serviceManager = adapter.activity.serviceManager;
        String uniqueId = service.uniqueId;
        if (serviceManager.services.get(uniqueId) == null) {
            throw new IllegalArgumentException("unique Id doesn't exist");
        }
        CloudServiceStorage storage = serviceManager.storage;
        // Persist the new name asynchronously
        a.a.a_2.a(new RenameServiceRequest(storage, uniqueId, newName)).b(a.a.g.a_2.a()).a(serviceManager.scheduler)
                .a(new NoOpAction(serviceManager, uniqueId));

        adapter.activity.services.remove(position);
        adapter.activity.services.add(position, new CloudServiceInfo(newName, service.uniqueId, service.url));
        adapter.notifyDataSetChanged();
    }

}
