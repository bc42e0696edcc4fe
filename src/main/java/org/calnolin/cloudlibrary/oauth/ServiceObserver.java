/*
 * Receives the outcome of a Completable that adds a service. On completion it tells the view the
 * service was added, passing its type name, its id and its current OAuth tokens. On failure it
 * tells the view only about an AccessTokenException. It reaches the view and the disposables
 * through the given ServiceListPresenter, so that presenter must already have a view attached.
 */
package org.calnolin.cloudlibrary.oauth;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import org.calnolin.cloudlibrary.auth.common.AccessTokenException;
import org.calnolin.cloudlibrary.auth.common.oauth.OAuthResponse;
import org.calnolin.cloudlibrary.info.CloudServiceInfo;
import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;

public final class ServiceObserver implements CompletableObserver {
    final ServiceListPresenter presenter;
    final CloudService service;

    public ServiceObserver(ServiceListPresenter servicePresenter, CloudService cloudService) {
        this.presenter = servicePresenter;
        this.service = cloudService;
    }

    @Override
    public final void onSubscribe(Disposable d) {
        presenter.disposables.a(d);
    }

    /**
     * Failures other than AccessTokenException are dropped without reaching the view.
     */
    @Override
    public final void onError(Throwable throwable) {
        if (throwable instanceof AccessTokenException) {
            presenter.view.onAccessTokenError();
        }
    }

    /**
     * Builds the OAuthResponse from the service's OAuthInfo as it stands at completion, reading
     * the access token and the refresh token separately.
     */
    @Override
    public final void onComplete() {
        presenter.view.onServiceAdded(new CloudServiceInfo(service.definition.serviceType.name, service.getId(),
                new OAuthResponse(service.getAuthentication(OAuthInfo.class).accessToken,
                        service.getAuthentication(OAuthInfo.class).refreshToken))
        );
    }
}
