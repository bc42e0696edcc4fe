/*
 * Serves login in three roles. As the name check's success consumer it reports NAME_ALREADY_EXISTS
 * for true; as the flatMapMaybe function it starts the service fetch; as the final observer it
 * passes the fetched list to handleServices and errors to handleError. Its subscription goes into
 * the flow's disposables.
 */
package service.oauth;

import java.util.List;

import auth.discovery.ProviderSession;

import authcallback.AuthErrorType;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class UniqueNameObserver implements Consumer, MaybeObserver, Function
{
    public final AuthFlow flow;

    public UniqueNameObserver(AuthFlow flow)
    {
        this.flow = flow;
    }

    /**
     * Reached when apply returned an empty Maybe; a check has then already reported the clash, so
     * nothing more is sent.
     */
    @Override public void onComplete()
    {
    }

    @Override public void onSubscribe(Disposable disposable)
    {
        flow.disposables.add(disposable);
    }

    /**
     * A true value continues to the service fetch; any other value gives an empty Maybe.
     */
    @Override public Object apply(Object accountExists)
    {
        return ((Boolean) accountExists) ?
            AuthFlow.fetchServiceObservable(flow) :
            Maybe.empty();
    }

    @Override public void accept(Object accountExists)
    {
        if(((Boolean) accountExists).booleanValue()) flow.view.onError(AuthErrorType.NAME_ALREADY_EXISTS);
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
