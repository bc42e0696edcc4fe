/*
 * An Action whose run does nothing. The presenter and unique id passed to the constructor are only
 * stored.
 */
package org.calnolin.cloudlibrary.oauth;

import io.reactivex.functions.Action;

public final class NoOpAction implements Action {
    final ServiceListPresenter presenter;
    final String uniqueId;

    public NoOpAction(ServiceListPresenter servicePresenter, String uniqueId) {
        this.presenter = servicePresenter;
        this.uniqueId = uniqueId;
    }


    @Override
    public final void run() {
    }
}
