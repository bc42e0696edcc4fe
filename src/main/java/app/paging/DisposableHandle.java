/*
 * Adapts a CompositeDisposable to the Cancellable an emitter takes, so cancelling disposes
 * everything added to it.
 */
package app.paging;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Cancellable;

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
