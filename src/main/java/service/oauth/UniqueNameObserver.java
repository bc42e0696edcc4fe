package service.oauth;

import b7.i_2;

import java.util.List;

import auth.discovery.ProviderSession;

import auth.view.AuthErrorType;

/**
 * Each callback casts its value without a null check. In apply and accept, only a true value
 * triggers action.
 */
public final class UniqueNameObserver implements e7.c_2, i_2, e7.d_2
{
    public final AuthFlow flow;

    public UniqueNameObserver(AuthFlow flow)
    {
        this.flow = flow;
    }

    @Override public void a()
    {
    }

    @Override public void b(d7.b_2 disposable)
    {
        flow.disposables.c(disposable);
    }

    /**
     * A true value continues to the service fetch; any other value returns l7.b_2.o.
     */
    @Override public Object apply(Object accountExists)
    {
        return ((Boolean) accountExists) ?
            AuthFlow.fetchServiceObservable(flow) :
            l7.b_2.o;
    }

    @Override public void accept(Object accountExists)
    {
        if(((Boolean) accountExists).booleanValue()) flow.view.showError(AuthErrorType.NAME_ALREADY_EXISTS);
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
