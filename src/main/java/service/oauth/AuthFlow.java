package service.oauth;

import b7.h_2;
import b7.p_2;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.Arrays;
import java.util.List;

import app.cloud.session.CloudRepository;
import app.cloud.session.SaveTokenAction;
import app.cloud.session.StoreAccountAction;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import auth.token.AuthRequest;
import auth.token.AuthResult;

import auth.view.AuthCallbacks;
import auth.view.AuthErrorType;

import filtering.ServiceFilter;

import reactive.operators.j_2;

import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

import timber.log.Timber;

/**
 * Drives one OAuth setup: find exactly one provider, ask the view to authorize, then store the
 * account and its tokens.
 */
public final class AuthFlow
{
    public Session session;
    public String serviceName;
    public String serviceId;
    public final d7.a disposables = new d7.a();
    public final AuthCallbacks view;
    public final CloudRepository serviceRepository;
    public final p_2 scheduler;

    public AuthFlow(
        AuthCallbacks view,
        CloudRepository serviceRepository,
        c7.b_2 scheduler
    )
    {
        this.view = view;
        this.serviceRepository = serviceRepository;
        this.scheduler = scheduler;
    }

    /**
     * Exactly one provider is required; an empty list and several matches both report
     * SERVICE_NOT_SUPPORTED.
     */
    public static void handleServices(AuthFlow flow, List<ProviderSession> foundServices)
    {
        if(foundServices.size() == 0)
        {
            flow.view.showError(AuthErrorType.SERVICE_NOT_SUPPORTED);

        }else if(foundServices.size() > 1)
        {
            flow.view.showError(AuthErrorType.SERVICE_NOT_SUPPORTED);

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
            // This throws after session has been assigned, but before the view is asked to
            // authorize.
            if(request.tokenUrl == null)
            {
                throw new IllegalStateException("Token URL need to be set for Auth code flow");
            }

            flow.view.requestAuthorization(request);
        }
    }

    /**
     * Maps Volley error classes to view errors; only unrecognised errors are also logged.
     */
    public static void handleError(AuthFlow flow, Throwable error)
    {
        if(error instanceof NetworkError)
        {
            flow.view.showError(AuthErrorType.NETWORK_ERROR);

        }else if(error instanceof ServerError)
        {
            flow.view.showError(AuthErrorType.SERVER_ERROR);

        }else if(error instanceof TimeoutError)
        {
            flow.view.showError(AuthErrorType.SERVER_TIMEOUT);

        }else if(error instanceof ServiceJSONParseFailedException)
        {
            flow.view.showError(AuthErrorType.SERVICE_PARSE_ERROR);

        }else
        {
            flow.view.showError(AuthErrorType.UNKNOWN_ERROR);
            Timber.w(error, "Unknown Exception Raised");
        }
    }

    /**
     * Looks up sessions for flow.serviceId and keeps those ServiceFilter passes. Observers' c()
     * casts the result to List<ProviderSession>.
     */
    public static h_2 fetchServiceObservable(AuthFlow flow)
    {
        j_2 observable = flow.serviceRepository.createSessionClient(flow.serviceId)
            .d(v7.a.a_4)
            .b(flow.scheduler);
        ServiceFilter filter = new ServiceFilter();
        n7.e filtered = new n7.e<>(observable, filter);
        d5.a.F(16, "capacityHint");
        n7.l_2 serviceList = new n7.l_2<>(filtered);
        return (Object) serviceList instanceof h7.b_2 ? ((h7.b_2) (Object) serviceList).a() : new l7.e<>(serviceList);
    }

    public final void completeAuthorization(AuthResult result)
    {
        // session exists only after handleServices found exactly one provider.
        if(session == null) throw new IllegalStateException("Don't call this unless view asked you to perform an OAuth");

        ProviderConfig config = (ProviderConfig) session.service.getConfig();
        // A null secret or redirect URI becomes an empty string, so SaveTokenAction never receives
        // null for either.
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
        // Checked after the secrets are written and before any action is built, so a failure
        // stores nothing.
        if(serviceConfig.completionLevel() != 3)
        {
            throw new IllegalArgumentException("Service must provide an OAuth with Status as AUTHENTICATED");
        }

        // store the account first, then its tokens
        b7.a[] sources = new b7.a[2];
        StoreAccountAction storeAccount = new StoreAccountAction(serviceRepository, service, name);
        sources[0] = new j7.b_2(storeAccount);
        String serviceKey = service.getServiceKey();
        String clientSecret = serviceConfig.clientSecret;
        String redirectUri = serviceConfig.redirectUri;
        SaveTokenAction saveToken = new SaveTokenAction(serviceRepository, serviceKey, clientSecret, redirectUri);
        sources[1] = new j7.b_2(saveToken);
        List list = Arrays.asList(sources);
        if(list == null)
        {
            throw new NullPointerException("sources is null");
        }
        new j7.a((List) list)
            .d(v7.a.a_4)
            .b(scheduler)
            .a(new i7.f_2());
    }

    /**
     * Pairs the chosen provider with the name current when it was found; later changes to
     * serviceName do not affect it.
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
