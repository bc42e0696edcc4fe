/*
 * Re-emits an upstream sequence on a scheduler's worker; for a SynchronousScheduler it instead
 * subscribes the observer to the source directly. ObserveOnObserver queues items, or reads a fused
 * upstream queue, and uses its own atomic int as a work-in-progress counter. The signal that
 * raises the counter from 0 schedules run() once, and the drain loops until it has subtracted
 * every missed increment. delayError is fixed to false, so errors cut the stream short. A
 * downstream that fuses in async mode is only told when items are ready and polls the queue
 * itself.
 */
package reactive.operators;

import io.reactivex.internal.queue.SpscLinkedArrayQueue;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.observers.BasicIntQueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.fuseable.SimpleQueue;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import app.scheduling.SynchronousScheduler;

public final class ObserveOnObservable<T> extends Observable<T> {

    public final ObservableSource<T> source;

    public final Scheduler scheduler;
    public final boolean delayError;
    public final int bufferSize;

    public ObserveOnObservable(ObservableSource<T> source, Scheduler scheduler, int bufferSize) {
        this.source = source;
        this.scheduler = scheduler;
        this.delayError = false;
        this.bufferSize = bufferSize;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        // Without the worker there is no queue or thread hop; signals reach the observer on
        // whatever thread the source uses.
        if (scheduler instanceof SynchronousScheduler) {
            source.subscribe(observer);
        } else {
            // One worker per subscription; it is disposed when the stream terminates or is
            // disposed.
            Scheduler.Worker w = scheduler.createWorker();

            source.subscribe(new ObserveOnObserver<>(observer, w, delayError, bufferSize));
        }
    }

    public static final class ObserveOnObserver<T> extends BasicIntQueueDisposable<T> implements Observer<T>, Runnable {
        public final Observer<? super T> downstream;
        public final Scheduler.Worker worker;
        public final boolean delayError;
        public final int bufferSize;
        public SimpleQueue<T> queue;
        public Disposable upstream;
        public volatile boolean cancelled;
        public volatile boolean done;
        public Throwable error;
        public int sourceMode;
        public boolean outputFused;

        public ObserveOnObserver(Observer<? super T> downstream, Scheduler.Worker worker,
                                 boolean delayError, int bufferSize) {
            this.downstream = downstream;
            this.worker = worker;
            this.delayError = delayError;
            this.bufferSize = bufferSize;
        }

        @Override
        public void onSubscribe(Disposable d) {
            {
                if (DisposableHelper.validate(this.upstream, d)) {
                    this.upstream = d;

                    if (d instanceof QueueDisposable) {
                        QueueDisposable<T> qd = (QueueDisposable<T>) d;

                        // BOUNDARY tells upstream that poll will be called across a thread
                        // boundary, on the worker.
                        int m = qd.requestFusion(QueueDisposable.ANY | QueueDisposable.BOUNDARY);
                        // Mode 1 (sync): the upstream queue already holds every item, so done is
                        // set at once and a drain is scheduled that polls until null marks the
                        // end.
                        if (m == 1) {
                            sourceMode = m;
                            queue = qd;
                            done = true;

                            downstream.onSubscribe(this);

                            if (getAndIncrement() == 0) {
                                worker.schedule(this);
                            }
                            return;
                        }
                        // Mode 2 (async): upstream fills its own queue and calls onNext only as a
                        // wake-up, which is why onNext does not offer in this mode.
                        if (m == 2) {
                            sourceMode = m;
                            queue = qd;

                            downstream.onSubscribe(this);

                            return;
                        }
                    }

                    // Without fusion, items go into a growable queue made of chunks of bufferSize
                    // slots.
                    queue = new SpscLinkedArrayQueue<>(bufferSize);

                    downstream.onSubscribe(this);
                }
            }
        }

        @Override
        public void onNext(T t) {
            // Signals after a terminal event are ignored; in sync-fused mode done is already true,
            // so onNext drops everything.
            if (done) {
                return;
            }

            if (sourceMode != 2) {
                queue.offer(t);
            }
            // Only the caller that moves the counter from 0 schedules a drain; a running drain
            // sees later increments and loops again. For example, two onNext calls during a drain
            // raise it 1→3. The drain subtracts 1 leaving 2, loops, then subtracts 2 reaching 0
            // and exits.
            if (getAndIncrement() == 0) {
                worker.schedule(this);
            }
        }

        @Override
        public void onError(Throwable e) {
            // A second error cannot go downstream, so it is handed to the global RxJavaPlugins
            // handler.
            if (done) {
                RxJavaPlugins.onError(e);
                return;
            }
            // error is written before the volatile done, so a drain that sees done as true also
            // sees the error.
            error = e;
            done = true;
            if (getAndIncrement() == 0) {
                worker.schedule(this);
            }
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            if (getAndIncrement() == 0) {
                worker.schedule(this);
            }
        }

        @Override
        public void dispose() {
            if (!cancelled) {
                // Set before disposing, so a running drain stops at its next check.
                cancelled = true;

                upstream.dispose();
                worker.dispose();

                if (!outputFused) {
                    // The queue is cleared here only when no drain is running; otherwise the drain
                    // clears it in checkTerminated. The counter is never lowered again, so no
                    // later signal schedules another drain.
                    if (getAndIncrement() == 0) {
                        queue.clear();
                    }
                }
            }
        }

        @Override
        public boolean isDisposed() {
            return cancelled;
        }

        @Override
        public T poll() throws Exception {
            return queue.poll();
        }

        /**
         * Grants mode 2 when downstream asks for it, which switches run() to drainFused.
         */
        @Override
        public int requestFusion(int mode) {
            if ((mode & QueueDisposable.ASYNC) != 0) {
                outputFused = true;
                return 2;
            }
            // A request without the ASYNC bit is refused, and emission stays in drainNormal.
            return QueueDisposable.NONE;
        }

        @Override
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        @Override
        public void clear() {
            queue.clear();
        }

        void drainNormal() {
            // Starts at 1 for the increment that scheduled this run.
            int missed = 1;

            SimpleQueue<T> q = queue;
            Observer<? super T> a = downstream;

            for (; ; ) {

                // Checked before polling, so a completion with an empty queue ends without a poll.
                if (checkTerminated(done, q.isEmpty(), a)) {
                    return;
                }

                for (; ; ) {

                    // done is read before poll. If it was true and poll then returns null, nothing
                    // more can arrive, so completing cannot lose an item offered in between.
                    boolean d = done;
                    T t;

                    boolean empty;

                    try {

                        t = q.poll();
                        empty = t == null;
                    } catch (Throwable ex) {
                        Exceptions.throwIfFatal(ex);
                        cancelled = true;
                        upstream.dispose();
                        q.clear();
                        a.onError(ex);
                        worker.dispose();
                        return;
                    }


                    if (checkTerminated(d, empty, a)) {
                        return;
                    }

                    if (empty) {
                        break;
                    }

                    a.onNext(t);
                }

                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        void drainFused() {
            int missed = 1;

            for (; ; ) {
                if (cancelled) {
                    return;
                }

                boolean d = done;
                Throwable ex = error;

                if (!delayError && d && ex != null) {
                    cancelled = true;
                    downstream.onError(error);
                    worker.dispose();
                    return;
                }

                // In fused output mode, downstream polls the queue itself, and this null only
                // signals that items may be ready.
                downstream.onNext(null);

                // The readiness signal goes out before the terminal event, so downstream can poll
                // what is left first.
                if (d) {
                    cancelled = true;
                    ex = error;
                    if (ex != null) {
                        downstream.onError(ex);
                    } else {
                        downstream.onComplete();
                    }
                    worker.dispose();
                    return;
                }

                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (outputFused) {
                drainFused();
            } else {
                drainNormal();
            }
        }

        /**
         * Decides whether the drain must stop. Cancellation clears the queue. When done and
         * delayError is false, an error ends the stream at once and drops queued items, while
         * completion waits for an empty queue. Every terminal path sets cancelled, so nothing is
         * emitted afterwards, and disposes the worker.
         */
        public boolean checkTerminated(boolean d, boolean empty, Observer<? super T> a) {
            if (cancelled) {
                queue.clear();
                return true;
            }

            if (d) {
                Throwable e = error;

                if (delayError) {
                    if (empty) {
                        cancelled = true;
                        if (e != null) {
                            a.onError(e);
                        } else {
                            a.onComplete();
                        }
                        worker.dispose();
                        return true;
                    }
                } else {
                    if (e != null) {
                        cancelled = true;
                        queue.clear();
                        a.onError(e);
                        worker.dispose();
                        return true;
                    } else if (empty) {
                        cancelled = true;
                        a.onComplete();
                        worker.dispose();
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
