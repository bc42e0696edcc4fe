/*
 * An Observable that waits for the single result of a Maybe, maps it to an ObservableSource and
 * relays everything that source emits. One observer object plays both roles. It first subscribes
 * to the Maybe and, after mapping, to the inner source. It holds the current upstream Disposable
 * itself, so disposing it reaches whichever stage is running. Errors from the Maybe, the mapper or
 * the inner source all reach the downstream observer.
 */
package app.reactive;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Function;

import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;

public final class FlatMapObservable<T, R> extends Observable<R> {
    public final MaybeSource<T> source;
    public final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

    public FlatMapObservable(MaybeSource<T> source, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final void subscribeActual(Observer<? super R> observer) {
        FlatMapSubscriber<T, R> subscriber = new FlatMapSubscriber<>(observer, mapper);
        // Downstream gets its Disposable before the source is subscribed, so it can dispose before
        // any event arrives.
        observer.onSubscribe(subscriber);
        source.subscribe(subscriber);
    }

    public static final class FlatMapSubscriber<T, R> extends AtomicReference<Disposable> implements Observer<R>, MaybeObserver<T>, Disposable {
        public final Observer<? super R> downstream;
        public final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

        public FlatMapSubscriber(Observer<? super R> downstream, Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public final void onSubscribe(Disposable disposable) {
            // replace swaps in the new upstream without disposing the old one, so the Maybe's
            // disposable is dropped when the inner source subscribes. If the observer is already
            // disposed, the incoming disposable is disposed at once.
            DisposableHelper.replace(this, disposable);

        }

        @Override
        public final void onSuccess(T value) {
            ObservableSource<? extends R> publisher;
            try {
                ObservableSource<? extends R> mapped = mapper.apply(value);
                // A null from the mapper becomes a NullPointerException and is routed to onError.
                ObjectHelper.requireNonNull(mapped, "The mapper returned a null Publisher");
                publisher = mapped;
            } catch (Throwable error) {
                // Fatal errors such as VirtualMachineError are rethrown rather than delivered
                // downstream.
                Exceptions.throwIfFatal(error);
                downstream.onError(error);
                return;
            }

            // The same object subscribes to the inner source, and its onSubscribe replaces the
            // Maybe's disposable with the inner one.
            publisher.subscribe(this);
        }

        @Override
        public final void onError(Throwable error) {
            downstream.onError(error);
        }

        @Override
        public final void onNext(R result) {
            downstream.onNext(result);
        }

        @Override
        public final void onComplete() {
            // This method serves both roles: an empty Maybe ends the stream with no items, and so
            // does completion of the inner source.
            downstream.onComplete();
        }

        @Override
        public final void dispose() {
            // Marks the reference as disposed and disposes whichever upstream is currently stored.
            DisposableHelper.dispose(this);
        }

        @Override
        public final boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }
    }
}
