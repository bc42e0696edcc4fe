package service.oauth;

import b7.o;
import b7.p_2;
import b7.r_2;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mapping.AccountListMapper;

import reactive.operators.i_2;
import reactive.operators.j_2;

import auth.discovery.ProviderSession;

import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

import app.paging.PagingController;
import app.cloud.session.AccountLookup;
import app.cloud.session.CloudRepository;
import app.cloud.session.StoredAccount;
import app.devices.Device;

import auth.view.ServiceDiscoveryListener;

import auth.model.ServiceEntry;

/**
 * pendingById holds every account loaded in attach. servicesById caches providers already
 * resolved, under the same id.
 */
public final class ServiceListPresenter
{
    public ServiceDiscoveryListener view;
    public String selectedId;
    public final HashMap<String, ProviderSession> servicesById = new HashMap<>();
    public final HashMap<String, StoredAccount> pendingById = new HashMap<>();
    public final ArrayList<Device> displayedServices = new ArrayList<>();
    public final d7.a disposables = new d7.a();

    /**
     * Every callback goes to view, so it must be attached before any search starts.
     */
    public final o listener = new o()
    {
        @Override public final void a()
        {
            view.onDeviceSearchComplete();
        }

        @Override public final void b(d7.b_2 disposable)
        {
            disposables.c(disposable);
        }

        @Override public final void e(Object service)
        {
            Device device = (Device) service;
            view.addDevice(device);
        }

        @Override public final void onError(Throwable error)
        {
            view.onDeviceSearchError();
        }
    };

    public final CloudRepository repository;
    public final PagingController discovery;
    public final p_2 scheduler;

    public ServiceListPresenter(
        CloudRepository repository,
        PagingController discoveryMethod,
        c7.b_2 scheduler
    )
    {
        this.repository = repository;
        discovery = discoveryMethod;
        this.scheduler = scheduler;
    }

    public final void selectService(String id)
    {
        // Only ids loaded by attach are accepted; others throw. displayedServices is cleared on
        // every selection, even a cached one.
        StoredAccount zone = pendingById.get(id);
        if(zone == null) throw new IllegalArgumentException("Service corresponding to this uniqueID does not exist.");
        displayedServices.clear();

        // A cached provider skips the lookup and is selected immediately.
        if(servicesById.get(id) != null)
        {
            selectedId = id;
            view.onServiceSelected();
        }else
        {
            // The lookup uses the account's token. The filter keeps only providers with a URL that
            // reach completion level 3 using the stored secrets.
            i_2 services = repository.createSessionClient(zone.token);
            AuthorizedServiceFilter filter = new AuthorizedServiceFilter(zone);
            n7.e filtered = new n7.e<>(services, filter);
            d5.a.F(16, "capacityHint");
            n7.l_2 serviceList = new n7.l_2<>(filtered);
            p_2 ioScheduler = v7.a.a_4;
            if(ioScheduler == null)
            {
                throw new NullPointerException("scheduler is null");
            }
            o7.g_2 subscribed = new o7.g_2<>(serviceList, ioScheduler);
            p_2 resultScheduler = scheduler;
            if(resultScheduler == null)
            {
                throw new NullPointerException("scheduler is null");
            }
            new o7.f_2<>(subscribed, resultScheduler).a(new r_2<List<ProviderSession>>()
            {
                @Override public final void b(d7.b_2 disposable)
                {
                    disposables.c(disposable);
                }

                // Only a single match is cached and selected; zero or several leave selectedId
                // unchanged.
                @Override public final void c(List<ProviderSession> foundServices)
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

                // Every error type gives the same result; the branches only separate the cases.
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

    public final void attach(ServiceDiscoveryListener view)
    {
        this.view = view;
        // Each stored account is mapped, looked up, put in pendingById and shown; onServicesLoaded
        // fires after the last one.
        b7.h_2 all = repository.database.accountDao().getAll();
        AccountListMapper mapper = new AccountListMapper();
        m7.a accounts = new m7.a<>(all, mapper);
        AccountLookup lookup = new AccountLookup(repository);
        j_2 observable = new n7.f_2<>(accounts, lookup)
            .d(v7.a.a_4)
            .b(scheduler);
        e7.c_2 onSubscribe = disposable -> disposables.c((d7.b_2) disposable);
        n7.d_2 subscribed = new n7.d_2<>(observable, onSubscribe);
        e7.a onComplete = () -> this.view.onServicesLoaded();
        b7.k_2 completed = new n7.c_2<>(subscribed, onComplete);
        e7.c_2 onAccount = item ->
        {
            StoredAccount account = (StoredAccount) item;
            pendingById.put(account.accountId, account);
            this.view.addService(new ServiceEntry(
                account.accountName, account.accountId, account.payload));
        };
        completed.a(new i7.g_2<>(onAccount));
    }

    /**
     * Disposes subscriptions before clearing state. view is kept, so attach must be called again
     * to reload accounts.
     */
    public final void detach()
    {
        disposables.e();
        discovery.reset();
        selectedId = null;
        servicesById.clear();
        pendingById.clear();
        displayedServices.clear();
    }
}
