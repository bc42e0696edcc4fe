/*
 * Action that drops the service with the given id from both presenter maps, clears the selection
 * when that service was selected, and then tells the view it was removed.
 */
package service.oauth;

public final class RemoveServiceAction implements io.reactivex.functions.Action
{
    public final ServiceListPresenter presenter;
    public final String id;

    public RemoveServiceAction(ServiceListPresenter presenter, String id)
    {
        this.presenter = presenter;
        this.id = id;
    }

    @Override public final void run()
    {
        presenter.servicesById.remove(id);
        presenter.pendingById.remove(id);
        if(presenter.selectedId != null && presenter.selectedId.equals(id))
        {
            presenter.selectedId = null;
        }
        presenter.view.onServiceRemoved();
    }
}
