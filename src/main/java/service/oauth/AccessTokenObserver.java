package service.oauth;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import auth.model.ServiceEntry;

import auth.token.AuthResult;

import org.calnolin.cloudlibrary.communication.access.NoAccessTokenReceivedException;

public final class AccessTokenObserver implements b7.c_2
{
    public final ServiceListPresenter presenter;
    public final ProviderSession service;

    public AccessTokenObserver(ServiceListPresenter presenter, ProviderSession service)
    {
        this.presenter = presenter;
        this.service = service;
    }

    @Override public final void b(d7.b_2 disposable)
    {
        presenter.disposables.c(disposable);
    }

    /**
     * Builds the entry from the provider's current config, so it carries whatever secret and
     * redirect URI were last written there.
     */
    @Override public final void a()
    {
        presenter.view.onAccessTokenReceived(
            new ServiceEntry(
                service.helper.info.name,
                service.getServiceKey(),
                new AuthResult(((ProviderConfig) service.getConfig()).clientSecret, ((ProviderConfig) service.getConfig()).redirectUri)));
    }

    /**
     * Only NoAccessTokenReceivedException reaches the view; every other error is dropped.
     */
    @Override public final void onError(Throwable e)
    {
        if(e instanceof NoAccessTokenReceivedException)
        {
            presenter.view.onNoAccessToken();
        }
    }
}
