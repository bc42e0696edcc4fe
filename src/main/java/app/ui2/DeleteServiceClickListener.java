/*
 * Deletes a private service after the user confirms. It starts the asynchronous removal through
 * the presenter's repository, drops stored printers that belong to the service's URL and removes
 * the service from the adapter's list. The local list and the printer store change right away,
 * without waiting for the asynchronous work to finish.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.calnolin.printplugin.ManagePrivateServicesActivity;
import app.cloud.session.CloudRepository;
import app.cloud.session.SaveSessionAction;
import auth.AuthResult;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import service.oauth.RemoveServiceAction;
import service.oauth.ServiceListPresenter;

import timber.log.Timber;

public final class DeleteServiceClickListener implements DialogInterface.OnClickListener {
    public final ManagePrivateServicesActivity.ServicesAdapter adapter;
    public final int position;
    public final AuthResult service;

    public DeleteServiceClickListener(ManagePrivateServicesActivity.ServicesAdapter servicesAdapter, AuthResult authResult, int position) {
        this.adapter = servicesAdapter;
        this.service = authResult;
        this.position = position;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ManagePrivateServicesActivity.ServicesAdapter servicesAdapter = this.adapter;
        AuthResult authResult = this.service;
        Timber.d("Deleting service %s", authResult.uniqueId);
        ManagePrivateServicesActivity managePrivateServicesActivity = servicesAdapter.activity;
        ServiceListPresenter serviceListPresenter = managePrivateServicesActivity.presenter;
        String uniqueId = authResult.uniqueId;
        HashMap pendingById = serviceListPresenter.pendingById;
        // Throws IllegalArgumentException before any change when the presenter has no pending
        // entry for the service's unique id.
        if (pendingById.get(uniqueId) == null) {
            throw new IllegalArgumentException("unique Id doesn't exist");
        }
        CloudRepository cloudRepository = serviceListPresenter.repository;
        SaveSessionAction action = new SaveSessionAction(cloudRepository, uniqueId);
        // Runs on the io scheduler and delivers on the presenter's scheduler, where
        // RemoveServiceAction completes the removal for this id.
        Completable operation = Completable.create(action).subscribeOn(Schedulers.io())
                .observeOn(serviceListPresenter.scheduler);
        RemoveServiceAction removeServiceAction = new RemoveServiceAction(serviceListPresenter, uniqueId);
        operation.subscribe(removeServiceAction);
        // Only stored printers returned by printersByType(5) are candidates, and each is matched
        // on its extra_service_url extra.
        ArrayList printersByType = managePrivateServicesActivity.storedPrinters.printersByType(5);
        ArrayList matchingPrinters = new ArrayList();
        // For example, unique id a_b_c yields b_c. An id with no underscore gives indexOf -1 and
        // substring(0), so the whole id is compared.
        Iterator it = printersByType.iterator();
        while (it.hasNext()) {
            PrinterRecord printerRecord = (PrinterRecord) it.next();
            // The service URL is the part of the unique id after the first underscore.
            if (TextUtils.equals(printerRecord.getExtra("extra_service_url"), uniqueId.substring(uniqueId.indexOf("_") + 1))) {
                matchingPrinters.add(printerRecord);
            }
        }
        // Matching printers are collected first and removed in one call once matching is done.
        managePrivateServicesActivity.storedPrinters.removePrinters(matchingPrinters);
        // Removal uses the position captured when the dialog was built, so the list must not have
        // shifted since then. notifyDataSetChanged redraws the whole list.
        managePrivateServicesActivity.services.remove(this.position);
        servicesAdapter.notifyDataSetChanged();
    }
}
