package app.paging;

import disposables.CompositeDisposable;
import functions.Cancellable;

/**
 * Lets cancelling the emitter dispose every request of the current round at once.
 */
public final class DisposableHandle implements Cancellable{
    public final CompositeDisposable composite;

    public DisposableHandle(CompositeDisposable cd){
        composite = cd;
    }

    @Override
    public void cancel() {
        composite.dispose();
    }
}
