/*
 * Turns the combined uniqueness result from AddServicePresenter.addService into a Maybe of
 * services. The result is empty when the name or URL is taken; otherwise it holds the services
 * loaded from the URL, with AuthenticatedServiceFilter applied.
 */
package org.calnolin.cloudlibrary.oauth;

import io.reactivex.Maybe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.maybe.MaybeEmpty;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

final class ServiceFilterMapper implements Function {

    final AddServicePresenter presenter;
    final String url;

    ServiceFilterMapper(AddServicePresenter addServicePresenter, String cloudServiceUrl) {
        this.presenter = addServicePresenter;
        this.url = cloudServiceUrl;
    }

    // Queries the services at the URL only when neither the name nor the URL is taken
    @Override
    public final Object apply(Object isServiceUnique) {
        // Returns the shared empty Maybe rather than null, so the caller's chain ends without a
        // value.
        if (!((Boolean) isServiceUnique).booleanValue()) return RxJavaPlugins.onAssembly((Maybe) MaybeEmpty.INSTANCE);
        return presenter.repository.loadServices(this.url).b(Schedulers.a()).a(presenter.scheduler).a(new AuthenticatedServiceFilter(this)).a().m_();
    }
}
