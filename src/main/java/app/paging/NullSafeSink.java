package app.paging;

import app.devices.Device;
import disposables.CompositeDisposable;
import disposables.Disposable;
import observables.Observable;
import rx.Emitter;
import rx.Sink;

/**
 * Forwards merged devices to the outer emitter. finish and onError do nothing here, so the outer
 * stream completes only through PagedSource.
 */
public final class NullSafeSink implements Sink<Device>{
    public final CompositeDisposable composite;
    public final Emitter downstream;

    public NullSafeSink(CompositeDisposable composite, Observable.Emitter downstream) {
        this.composite = composite;
        this.downstream = downstream;
    }

    @Override
    public void finish() {

    }

    @Override
    public void addDisposable(Disposable d) {
        composite.add(d);
    }

    @Override
    public void onNext(Device item) {
        Observable.Emitter e = (Observable.Emitter) downstream;
        // A null item becomes an error on the emitter instead of being passed downstream.
        if (item == null) {
            e.onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
        } else if (!e.isDisposed()) {
            e.downstream.onNext(item);
        }
    }

    @Override
    public void onError(Throwable error) {

    }
}
