/*
 * Collects every item of an observable source into an ArrayList and emits it as the single success
 * value when the source completes. A fresh list is made per subscription, so repeated
 * subscriptions never share results. An error drops the partial list and forwards the error.
 */
package reactive.operators;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.util.ArrayListSupplier;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.util.Collection;

public final class ToListSingle<T, U extends Collection<? super T>> extends Single<U> {
    public final ObservableSource<T> source;

    public final ArrayListSupplier collectionSupplier;

    public ToListSingle(ObservableSource<T> source) {
        this.source = source;
        this.collectionSupplier = ArrayListSupplier.INSTANCE;
    }

    @Override
    public void subscribeActual(SingleObserver<? super U> observer) {
        U collection;

        try {
            collection = (U) collectionSupplier.call();
        } catch (Throwable e) {
            // If making the list fails, the observer still gets onSubscribe before onError.
            Exceptions.throwIfFatal(e);
            observer.onSubscribe(EmptyDisposable.INSTANCE);
            observer.onError(e);
            return;
        }

        ToListObserver parent = new ToListObserver<>(observer, collection);
        source.subscribe(parent);
    }

    public static final class ToListObserver<T, U extends Collection<? super T>> implements Observer<T>, Disposable {

        public final SingleObserver<? super U> downstream;

        public U collection;

        public Disposable upstream;

        public ToListObserver(SingleObserver<? super U> downstream, U collection) {
            this.downstream = downstream;
            this.collection = collection;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // A second onSubscribe is rejected and its Disposable disposed; the first upstream is
            // kept.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            collection.add(t);
        }

        @Override
        public void onError(Throwable e) {
            // Dropping the reference lets the partial items be garbage-collected after the
            // failure.
            collection = null;
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            // The list is read into a local and the field cleared before onSuccess, so the
            // observer holds the only remaining reference.
            U c = collection;
            collection = null;
            downstream.onSuccess(c);
        }

        @Override
        public void dispose() {
            // Disposal and its state are delegated to the upstream Disposable received in
            // onSubscribe.
            upstream.dispose();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }
    }
}
