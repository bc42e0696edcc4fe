package service.oauth;

import b7.i_2;

import java.util.List;

import auth.discovery.ProviderSession;

import auth.lookup.UrlCheckResult;

import auth.view.AuthErrorType;

/**
 * Checks the URL, then records the matched service and fetches its providers; results and errors
 * go through AuthFlow.
 */
public final class UrlCheckObserver implements e7.c_2, i_2, e7.d_2
{
    public final AuthFlow flow;

    public UrlCheckObserver(AuthFlow flow)
    {
        this.flow = flow;
    }

    /**
     * Reports SERVICE_DOES_NOT_EXIST; unlike the other callbacks, this one receives no value.
     */
    @Override public void a()
    {
        flow.view.showError(AuthErrorType.SERVICE_DOES_NOT_EXIST);
    }

    @Override public void b(d7.b_2 disposable)
    {
        flow.disposables.c(disposable);
    }

    @Override public Object apply(Object urlCheckResult)
    {
        UrlCheckResult urlCheck = (UrlCheckResult) urlCheckResult;
        // Both fields must be set before fetchServiceObservable, which reads serviceId;
        // handleServices later copies serviceName into the Session.
        flow.serviceName = urlCheck.serviceName;
        flow.serviceId = urlCheck.serviceId;
        return AuthFlow.fetchServiceObservable(flow);
    }

    @Override public void accept(Object urlExists)
    {
        if(((Boolean) urlExists).booleanValue()) flow.view.showError(AuthErrorType.URL_ALREADY_EXISTS);
    }

    @Override public void c(Object serviceList)
    {
        AuthFlow.handleServices(flow, (List<ProviderSession>) serviceList);
    }

    @Override public void onError(Throwable error)
    {
        AuthFlow.handleError(flow, error);
    }
}
