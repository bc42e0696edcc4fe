/*
 * Does for the URL what UniqueNameObserver does for the name. As a consumer it reports
 * URL_ALREADY_EXISTS when the check emits true. As an observer it hands a fetched list to
 * handleServices, errors to handleError, and an empty completion to the view as
 * SERVICE_DOES_NOT_EXIST.
 */
package service.oauth;

import java.util.List;

import auth.discovery.ProviderSession;

import auth.lookup.UrlCheckResult;

import authcallback.AuthErrorType;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class UrlCheckObserver implements Consumer, MaybeObserver, Function
{
    public final AuthFlow flow;

    public UrlCheckObserver(AuthFlow flow)
    {
        this.flow = flow;
    }

    @Override public void onComplete()
    {
        flow.view.onError(AuthErrorType.SERVICE_DOES_NOT_EXIST);
    }

    @Override public void onSubscribe(Disposable disposable)
    {
        flow.disposables.add(disposable);
    }

    /**
     * Copies the name and id from a URL lookup result into the flow before building the fetch,
     * since fetchServiceObservable reads serviceId when called.
     */
    @Override public Object apply(Object urlCheckResult)
    {
        UrlCheckResult urlCheck = (UrlCheckResult) urlCheckResult;
        flow.serviceName = urlCheck.serviceName;
        flow.serviceId = urlCheck.serviceId;
        return AuthFlow.fetchServiceObservable(flow);
    }

    @Override public void accept(Object urlExists)
    {
        if(((Boolean) urlExists).booleanValue()) flow.view.onError(AuthErrorType.URL_ALREADY_EXISTS);
    }

    @Override public void onSuccess(Object serviceList)
    {
        AuthFlow.handleServices(flow, (List<ProviderSession>) serviceList);
    }

    @Override public void onError(Throwable error)
    {
        AuthFlow.handleError(flow, error);
    }
}
