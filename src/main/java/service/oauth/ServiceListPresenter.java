/*
 * Lists the stored OAuth accounts for a view and resolves one of them to a provider session on
 * selection. attach loads every stored account into pendingById and reports it to the view.
 * selectService then looks up the provider for an account, caches it in servicesById and records
 * selectedId. Every subscription goes into disposables, and detach cancels them and empties the
 * state so that a later attach starts fresh.
 */
package service.oauth;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import mapping.AccountListMapper;

import auth.discovery.ProviderSession;

import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

import app.paging.PagingController;
import app.cloud.session.AccountLookup;
import app.cloud.session.CloudRepository;
import app.cloud.session.StoredAccount;
import app.devices.Device;

import auth.AuthResult;

import auth.view.ServiceDiscoveryListener;

public final class ServiceListPresenter
{
    /**
     * Set by attach; callbacks read this field when they fire, so they reach whichever view is
     * attached at that moment.
     */
    public ServiceDiscoveryListener view;
    /**
     * Id of the selected account; it is set only after its provider is in servicesById.
     */
    public String selectedId;
    /**
     * Providers resolved by selectService, keyed by account id, so selecting the same id again
     * skips the lookup.
     */
    public final HashMap<String, ProviderSession> servicesById = new HashMap<>();
    /**
     * Accounts loaded by attach, keyed by account id; selectService accepts only ids found here.
     */
    public final HashMap<String, StoredAccount> pendingById = new HashMap<>();
    public final ArrayList<Device> displayedServices = new ArrayList<>();
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Forwards a device search to the view: each device goes to addDevice, and the end or any
     * error goes to its own callback.
     */
    public final Observer<Device> listener = new Observer<Device>()
    {
        @Override public final void onComplete()
        {
            view.onDeviceSearchComplete();
        }

        @Override public final void onSubscribe(Disposable disposable)
        {
            disposables.add(disposable);
        }

        @Override public final void onNext(Device service)
        {
            Device device = service;
            view.addDevice(device);
        }

        @Override public final void onError(Throwable error)
        {
            view.onDeviceSearchError();
        }
    };

    public final CloudRepository repository;
    public final PagingController discovery;
    public final Scheduler scheduler;

    public ServiceListPresenter(
        CloudRepository repository,
        PagingController discoveryMethod,
        Scheduler scheduler
    )
    {
        this.repository = repository;
        discovery = discoveryMethod;
        this.scheduler = scheduler;
    }

    /**
     * An id not loaded by attach throws, and a cached provider is selected at once. Otherwise the
     * account's sessions are fetched with its token and filtered by AuthorizedServiceFilter;
     * exactly one match is cached and selected, while none or several, for example two authorized
     * providers, report onServiceSelectionFailed.
     */
    public final void selectService(String id)
    {
        StoredAccount zone = pendingById.get(id);
        if(zone == null) throw new IllegalArgumentException("Service corresponding to this uniqueID does not exist.");
        // The displayed list is emptied on every call, before it is known whether the selection
        // succeeds.
        displayedServices.clear();

        if(servicesById.get(id) != null)
        {
            selectedId = id;
            view.onServiceSelected();
        }else
        {
            Observable<ProviderSession> services = repository.createSessionClient(zone.token);
            AuthorizedServiceFilter filter = new AuthorizedServiceFilter(zone);
            services.filter(filter).toList()
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe(new SingleObserver<List<ProviderSession>>()
            {
                @Override public final void onSubscribe(Disposable disposable)
                {
                    disposables.add(disposable);
                }

                @Override public final void onSuccess(List<ProviderSession> foundServices)
                {
                    if(foundServices.size() == 0)
                    {
                        view.onServiceSelectionFailed();

                    }else if(foundServices.size() > 1)
                    {
                        view.onServiceSelectionFailed();

                    }else
                    {
                        servicesById.put(id, foundServices.get(0));
                        selectedId = id;
                        view.onServiceSelected();
                    }
                }

                // Every error type ends in onServiceSelectionFailed.
                @Override public final void onError(Throwable error)
                {
                    if(error instanceof NetworkError || error instanceof ServerError || error instanceof TimeoutError)
                    {
                        view.onServiceSelectionFailed();

                    }else if(error instanceof ServiceJSONParseFailedException)
                    {
                        view.onServiceSelectionFailed();
                    }else
                    {
                        view.onServiceSelectionFailed();
                    }
                }
            });
        }
    }

    /**
     * Stored rows are mapped to accounts and looked up one by one. Each result is put in
     * pendingById under its accountId before the view gets it, so selectService can find it. Both
     * completion and an error end with onServicesLoaded.
     */
    public final void attach(ServiceDiscoveryListener view)
    {
        this.view = view;
        AccountListMapper mapper = new AccountListMapper();
        AccountLookup lookup = new AccountLookup(repository);
        Observable<Object> observable = repository.database.customServiceDao().getAll()
            .flatMapObservable(mapper)
            .flatMapSingle(lookup)
            .subscribeOn(Schedulers.io())
            .observeOn(scheduler);
        observable
            .doOnSubscribe(disposable -> disposables.add(disposable))
            .doOnComplete(() -> this.view.onServicesLoaded())
            .subscribe(item ->
        {
            StoredAccount account = (StoredAccount) item;
            pendingById.put(account.accountId, account);
            this.view.addService(new AuthResult(
                account.accountName, account.accountId, account.payload));
        }, error -> this.view.onServicesLoaded());
    }

    /**
     * clear disposes the current subscriptions but, unlike dispose, leaves the composite usable,
     * so attach can subscribe again later.
     */
    public final void detach()
    {
        disposables.clear();
        discovery.reset();
        selectedId = null;
        servicesById.clear();
        pendingById.clear();
        displayedServices.clear();
    }
}
