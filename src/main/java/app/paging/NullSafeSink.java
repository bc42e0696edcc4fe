/*
 * Passes the devices of one paging pass on to the outer emitter. It registers its subscription in
 * that pass's composite, so cancelling the pass stops it.
 */
package app.paging;

import app.devices.Device;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Forwards merged devices to the outer emitter. onComplete and onError do nothing here, so the outer
 * stream completes only through PagedSource.
 */
public final class NullSafeSink implements Observer<Device>{
    public final CompositeDisposable composite;
    public final ObservableEmitter<Device> downstream;

    public NullSafeSink(CompositeDisposable composite, ObservableEmitter<Device> downstream) {
        this.composite = composite;
        this.downstream = downstream;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onSubscribe(Disposable d) {
        // Registering here lets DisposableHandle.cancel end this subscription. That runs when the
        // next pass replaces the emitter's cancellable or when the outer stream is disposed.
        composite.add(d);
    }

    @Override
    public void onNext(Device item) {
        ObservableEmitter<Device> e = downstream;
        if (item == null) {
            e.onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
        } else if (!e.isDisposed()) {
            e.onNext(item);
        }
    }

    @Override
    public void onError(Throwable error) {

    }
}
