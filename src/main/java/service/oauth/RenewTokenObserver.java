/*
 * Observes a token-renewal Completable for one provider session. Its subscription goes into the
 * presenter's disposables, so detach cancels it, and completion sends the view an auth result
 * built from the session's service name, key and config.
 */
package service.oauth;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import auth.token.AuthResult;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

public final class RenewTokenObserver implements CompletableObserver
{
    public final ServiceListPresenter presenter;
    public final ProviderSession service;

    public RenewTokenObserver(ServiceListPresenter presenter, ProviderSession service)
    {
        this.presenter = presenter;
        this.service = service;
    }

    @Override public final void onSubscribe(Disposable disposable)
    {
        presenter.disposables.add(disposable);
    }

    @Override public final void onComplete()
    {
        // The secret and redirect URI are read from the config when onComplete runs, not when the
        // observer is created.
        presenter.view.onAccessTokenReceived(
            new auth.AuthResult(
                service.helper.serviceInfo.serviceName,
                service.getServiceKey(),
                new AuthResult(((ProviderConfig) service.getConfig()).clientSecret, ((ProviderConfig) service.getConfig()).redirectUri)));
    }

    /**
     * Every error reaches the view, which is told that no access token was received.
     */
    @Override public final void onError(Throwable e)
    {
        presenter.view.onNoAccessToken();
    }
}
