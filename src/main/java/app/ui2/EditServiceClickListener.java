/*
 * Renames a private service from the text typed in the edit dialog. It starts the asynchronous
 * update in the presenter's repository with the new name and swaps the adapter's entry for a
 * renamed copy. The visible list changes immediately, without waiting for the asynchronous work.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import org.calnolin.printplugin.ManagePrivateServicesActivity;
import app.cloud.session.CloudRepository;
import app.cloud.session.RemoveCredentialAction;
import auth.AuthResult;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import service.oauth.OnAuthCompleteAction;
import service.oauth.ServiceListPresenter;

public final class EditServiceClickListener implements DialogInterface.OnClickListener {
    public final ManagePrivateServicesActivity.ServicesAdapter adapter;
    public final EditText nameInput;
    public final int position;
    public final AuthResult service;

    public EditServiceClickListener(ManagePrivateServicesActivity.ServicesAdapter servicesAdapter, EditText editText, AuthResult authResult, int position) {
        this.adapter = servicesAdapter;
        this.nameInput = editText;
        this.service = authResult;
        this.position = position;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ManagePrivateServicesActivity.ServicesAdapter servicesAdapter = this.adapter;
        // The text is used as typed; an empty string is passed on without checking.
        String text = this.nameInput.getText().toString();
        ManagePrivateServicesActivity managePrivateServicesActivity = servicesAdapter.activity;
        ServiceListPresenter serviceListPresenter = managePrivateServicesActivity.presenter;
        AuthResult authResult = this.service;
        String uniqueId = authResult.uniqueId;
        // An id the presenter has no pending entry for raises IllegalArgumentException before
        // anything is started or changed.
        if (serviceListPresenter.pendingById.get(uniqueId) == null) {
            throw new IllegalArgumentException("unique Id doesn't exist");
        }
        CloudRepository cloudRepository = serviceListPresenter.repository;
        RemoveCredentialAction action = new RemoveCredentialAction(cloudRepository, uniqueId, text);
        // The work runs on the io scheduler and its result is delivered on the presenter's
        // scheduler, where OnAuthCompleteAction handles it for this id.
        Completable operation = Completable.create(action).subscribeOn(Schedulers.io())
                .observeOn(serviceListPresenter.scheduler);
        OnAuthCompleteAction onAuthCompleteAction = new OnAuthCompleteAction(serviceListPresenter, uniqueId);
        operation.subscribe(onAuthCompleteAction);
        ArrayList services = managePrivateServicesActivity.services;
        // Removing and re-inserting at the same index keeps the service's place in the list. The
        // new AuthResult keeps the unique id and authData and takes only the new name.
        services.remove(this.position);
        services.add(this.position, new AuthResult(text, authResult.uniqueId, authResult.authData));
        servicesAdapter.notifyDataSetChanged();
    }
}
