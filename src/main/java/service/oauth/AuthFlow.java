/*
 * Drives adding an OAuth service. login checks that the entered name and URL are not yet stored,
 * then fetches the provider sessions for the URL. handleServices asks the view to authorize when
 * exactly one provider passes the filter. completeAuthorization then writes the view's result into
 * that provider's config and saves it through two repository actions. The fields session,
 * serviceName and serviceId carry state between these steps, and the observer classes in this
 * package call the static helpers with the flow. Repository work runs on the io scheduler, and
 * results arrive on the constructor's scheduler.
 */
package service.oauth;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.Arrays;
import java.util.List;

import app.cloud.session.CloudRepository;
import app.cloud.session.LoadFlagAction;
import app.cloud.session.SaveTokenAction;
import app.cloud.session.StoreAccountAction;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import auth.token.AuthRequest;
import auth.token.AuthResult;

import authcallback.AuthCallbacks;
import authcallback.AuthErrorType;

import filtering.ServiceFilter;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

import timber.log.Timber;

public final class AuthFlow
{
    /**
     * Provider chosen by handleServices, paired with the entered name; login clears it, and
     * completeAuthorization throws while it is null.
     */
    public Session session;
    /**
     * Name and URL from the last login; fetchServiceObservable reads serviceId when it builds the
     * fetch, and handleServices puts serviceName into the session.
     */
    public String serviceName;
    public String serviceId;
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final AuthCallbacks view;
    public final CloudRepository serviceRepository;
    public final Scheduler scheduler;

    public AuthFlow(
        AuthCallbacks view,
        CloudRepository serviceRepository,
        Scheduler scheduler
    )
    {
        this.view = view;
        this.serviceRepository = serviceRepository;
        this.scheduler = scheduler;
    }

    /**
     * Adds a service: both fields are needed, and a name or URL already stored is refused. Then
     * the service document at url is fetched and, with exactly one usable provider, the view is
     * asked to authorize.
     */
    public final void login(String name, String url)
    {
        // The URL is tested first, so when both fields are empty only EMPTY_URL is reported.
        if(url.length() == 0)
        {
            view.onError(AuthErrorType.EMPTY_URL);
        }else if(name.length() == 0)
        {
            view.onError(AuthErrorType.EMPTY_NAME);
        }else
        {
            session = null;
            serviceName = name;
            serviceId = url;
            // Each check emits true when the name or the URL is already stored, and reports its
            // own clash.
            Single<Boolean> nameCheck = Single.create(new LoadFlagAction(serviceRepository, name))
                .subscribeOn(Schedulers.io()).observeOn(scheduler).doOnSuccess(new UniqueNameObserver(this));
            Single<Boolean> urlCheck = Single.create(new LoadFlagAction(serviceRepository, url))
                .subscribeOn(Schedulers.io()).observeOn(scheduler).doOnSuccess(new UrlCheckObserver(this));
            List<SingleSource<Boolean>> checks = Arrays.asList(nameCheck, urlCheck);
            // all emits true only when neither check found a stored entry. For example, with a
            // taken name and a new URL, accept reports NAME_ALREADY_EXISTS, all emits false, apply
            // returns an empty Maybe, and the final observer's onComplete does nothing more.
            Single.merge(checks)
                .all(exists -> !exists)
                .flatMapMaybe(new UniqueNameObserver(this))
                .subscribe((MaybeObserver) new UniqueNameObserver(this));
        }
    }

    /**
     * Needs exactly one provider session; an empty list or, for example, two matches both report
     * SERVICE_NOT_SUPPORTED. With one, it stores the session and sends the view an auth request
     * built from the provider's config.
     */
    public static void handleServices(AuthFlow flow, List<ProviderSession> foundServices)
    {
        if(foundServices.size() == 0)
        {
            flow.view.onError(AuthErrorType.SERVICE_NOT_SUPPORTED);

        }else if(foundServices.size() > 1)
        {
            flow.view.onError(AuthErrorType.SERVICE_NOT_SUPPORTED);

        }else
        {
            ProviderSession service = foundServices.get(0);
            flow.session = flow.new Session(service, flow.serviceName);

            ProviderConfig config = (ProviderConfig) service.getConfig();
            String authorizationUrl = config.authorizationUrl;
            AuthRequest request = new AuthRequest();
            // 2 selects the auth code flow
            request.flowType = 2;
            request.authorizationUrl = authorizationUrl;
            request.tokenUrl = config.tokenUrl;
            request.clientId = config.clientId;
            // A null token URL throws rather than reaching the view, since the auth code flow
            // exchanges the code at that URL.
            if(request.tokenUrl == null)
            {
                throw new IllegalStateException("Token URL need to be set for Auth code flow");
            }

            flow.view.onAuthRequest(request);
        }
    }

    /**
     * Maps a fetch failure to an error type: the three Volley errors and a service JSON parse
     * failure each have their own, and anything else becomes UNKNOWN_ERROR and is logged as a
     * warning with the throwable.
     */
    public static void handleError(AuthFlow flow, Throwable error)
    {
        if(error instanceof NetworkError)
        {
            flow.view.onError(AuthErrorType.NETWORK_ERROR);

        }else if(error instanceof ServerError)
        {
            flow.view.onError(AuthErrorType.SERVER_ERROR);

        }else if(error instanceof TimeoutError)
        {
            flow.view.onError(AuthErrorType.SERVER_TIMEOUT);

        }else if(error instanceof ServiceJSONParseFailedException)
        {
            flow.view.onError(AuthErrorType.SERVICE_PARSE_ERROR);

        }else
        {
            flow.view.onError(AuthErrorType.UNKNOWN_ERROR);
            Timber.w(error, "Unknown Exception Raised");
        }
    }

    /**
     * Returns a Maybe over the provider sessions for flow.serviceId that ServiceFilter accepts.
     * toList emits one list, possibly empty, so the Maybe yields a list or an error and never
     * completes empty; handleServices handles the empty case.
     */
    public static Maybe<List<ProviderSession>> fetchServiceObservable(AuthFlow flow)
    {
        Observable<ProviderSession> observable = flow.serviceRepository.createSessionClient(flow.serviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(flow.scheduler);
        ServiceFilter filter = new ServiceFilter();
        return observable.filter(filter).toList().toMaybe();
    }

    /**
     * Applies the view's answer to the request sent by handleServices: the client secret and
     * redirect URI go into the chosen provider's config, with null becoming an empty string, and
     * then the two save actions run.
     */
    public final void completeAuthorization(AuthResult result)
    {
        if(session == null) throw new IllegalStateException("Don't call this unless view asked you to perform an OAuth");

        ProviderConfig config = (ProviderConfig) session.service.getConfig();
        if(result.clientSecret == null)
        {
            config.clientSecret = "";
        }else
        {
            config.clientSecret = result.clientSecret;
        }

        if(result.redirectUri == null)
        {
            config.redirectUri = "";
        }else
        {
            config.redirectUri = result.redirectUri;
        }

        String name = session.name;
        ProviderSession service = session.service;
        ProviderConfig serviceConfig = (ProviderConfig) service.getConfig();
        // The level is checked after the result is written, and a level other than 3 throws before
        // anything is saved.
        if(serviceConfig.completionLevel() != 3)
        {
            throw new IllegalArgumentException("Service must provide an OAuth with Status as AUTHENTICATED");
        }

        // store the account first, then its tokens
        Completable[] sources = new Completable[2];
        SaveTokenAction storeAccount = new SaveTokenAction(serviceRepository, service, name);
        sources[0] = Completable.create(storeAccount);
        String serviceKey = service.getServiceKey();
        String clientSecret = serviceConfig.clientSecret;
        String redirectUri = serviceConfig.redirectUri;
        StoreAccountAction saveToken = new StoreAccountAction(serviceRepository, serviceKey, clientSecret, redirectUri);
        sources[1] = Completable.create(saveToken);
        List list = Arrays.asList(sources);
        if(list == null)
        {
            throw new NullPointerException("sources is null");
        }
        // concat starts the second action only after the first completes, and skips it if the
        // first fails.
        Completable.concat(list)
            .subscribeOn(Schedulers.io())
            .observeOn(scheduler)
            .subscribe();
    }

    /**
     * Pairs the chosen provider with the entered name, under which completeAuthorization saves it.
     */
    public final class Session
    {
        public final ProviderSession service;
        public final String name;

        public Session(ProviderSession service, String name)
        {
            this.service = service;
            this.name = name;
        }
    }
}
