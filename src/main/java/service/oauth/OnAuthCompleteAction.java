/*
 * Action that tells the presenter's view, read at run time, that authorization is complete.
 */
package service.oauth;

public final class OnAuthCompleteAction implements io.reactivex.functions.Action
{
    public final ServiceListPresenter presenter;

    public OnAuthCompleteAction(ServiceListPresenter presenter, String ignored)
    {
        this.presenter = presenter;
    }

    @Override public final void run()
    {
        presenter.view.onAuthComplete();
    }
}
