/*
 * An Observable that waits for the success value of a Single, maps it to an ObservableSource and
 * relays that source's items, error and completion. A single observer object subscribes first to
 * the Single and then to the mapped source. It stores the current upstream Disposable in itself,
 * so disposing it cancels whichever stage is active. Any error from the Single, the mapper or the
 * inner source ends the stream downstream.
 */
package app.reactive;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Function;

import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;

public final class SingleFlatMapObservable<T, R> extends Observable<R> {
    public final SingleSource<T> source;
    public final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

    public SingleFlatMapObservable(SingleSource<T> attachSubscription, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        this.source = attachSubscription;
        this.mapper = mapper;
    }

    @Override
    public final void subscribeActual(Observer<? super R> observer) {
        SingleFlatMapObserver<T, R> subscriber = new SingleFlatMapObserver<>(observer, mapper);
        // Downstream receives its Disposable before the Single is subscribed, so it can cancel
        // before any value arrives.
        observer.onSubscribe(subscriber);
        source.subscribe(subscriber);
    }

    public static final class SingleFlatMapObserver<T, R> extends AtomicReference<Disposable> implements Observer<R>, SingleObserver<T>, Disposable {
        public final Observer<? super R> downstream;
        public final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

        public SingleFlatMapObserver(Observer<? super R> downstream, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public final void onSubscribe(Disposable disposable) {
            // The inner subscription replaces the Single's disposable without disposing it. If
            // disposal has already happened, the incoming disposable is disposed immediately.
            DisposableHelper.replace(this, disposable);

        }

        @Override
        public final void onSuccess(T value) {
            ObservableSource<? extends R> publisher;
            try {
                ObservableSource<? extends R> mapped = mapper.apply(value);
                // A null mapper result turns into a NullPointerException, which goes to onError.
                ObjectHelper.requireNonNull(mapped, "The mapper returned a null Publisher");
                publisher = mapped;
            } catch (Throwable error) {
                // Fatal errors such as VirtualMachineError are rethrown instead of being sent
                // downstream.
                Exceptions.throwIfFatal(error);
                downstream.onError(error);
                return;
            }

            // Subscribing this same object to the inner source routes its items, error and
            // completion through the methods below.
            publisher.subscribe(this);
        }

        @Override
        public final void onError(Throwable error) {
            // This receives either the Single's failure or the inner source's error; both end the
            // stream.
            downstream.onError(error);
        }

        @Override
        public final void onNext(R result) {
            downstream.onNext(result);
        }

        @Override
        public final void onComplete() {
            // A Single never completes without a value, so completion here comes only from the
            // inner source.
            downstream.onComplete();
        }

        @Override
        public final void dispose() {
            // Marks the reference as disposed and disposes the currently stored upstream, whether
            // that is the Single or the inner source.
            DisposableHelper.dispose(this);
        }

        @Override
        public final boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }
    }
}
