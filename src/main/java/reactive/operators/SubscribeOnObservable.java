/*
 * Subscribes to the source from a task on the scheduler, while items and terminal events pass
 * straight through on whatever thread the source emits them. The downstream gets its Disposable
 * before the task is scheduled. SubscribeOnObserver keeps the scheduled task in itself and the
 * source's Disposable in upstream, and disposing clears both.
 */
package reactive.operators;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscribeOnObservable<T> extends Observable<T> {

    public final ObservableSource<T> source;

    public final Scheduler scheduler;

    public SubscribeOnObservable(ObservableSource<T> source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        SubscribeOnObserver<T> parent = new SubscribeOnObserver<>(observer);
        // Handing parent over first lets a downstream dispose synchronously; setOnce then disposes
        // the newly scheduled task, since parent is already marked disposed.
        observer.onSubscribe(parent);

        SubscribeTask task = new SubscribeTask(parent);
        DisposableHelper.setOnce(parent, scheduler.scheduleDirect(task));
    }

    public final class SubscribeTask implements Runnable {
        public final SubscribeOnObserver<T> source;

        public SubscribeTask(SubscribeOnObserver<T> source) {
            this.source = source;
        }

        @Override
        public void run() {
            // This is the outer class's source; the task's own field of the same name is the
            // observer being subscribed.
            SubscribeOnObservable.this.source.subscribe(source);
        }
    }

    public static final class SubscribeOnObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable {
        public final Observer<? super T> downstream;

        public final AtomicReference<Disposable> upstream;

        public SubscribeOnObserver(Observer<? super T> downstream) {
            this.downstream = downstream;
            this.upstream = new AtomicReference<>();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce keeps only the first upstream Disposable.
            DisposableHelper.setOnce(this.upstream, d);
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstream);
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            // Disposal is judged from the task reference only, not from upstream.
            return DisposableHelper.isDisposed(get());
        }
    }
}
