/*
 * Runs RxJava work on the thread that schedules it instead of on a pool. Direct scheduling sleeps
 * out any delay and runs the task at once. A worker keeps a priority queue ordered by due time,
 * then arrival. Whichever call finds the work counter at zero drains that queue, so a task
 * scheduled from inside a running task is queued and run after it rather than nested. Disposing a
 * worker stops the drain.
 */
package app.scheduling;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SynchronousScheduler extends Scheduler {
    public static final int ZERO;

    static {
        ZERO = 0;
        new SynchronousScheduler();
    }

    @Override
    public final Scheduler.Worker createWorker() {
        return new SynchronousWorker();
    }

    @Override
    public final Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit timeUnit) {
        // Blocks the caller for the full delay, then runs the task inline; if interrupted, the
        // flag is restored, the error goes to RxJavaPlugins and the task is skipped.
        try {
            timeUnit.sleep(delay);
            RxJavaPlugins.onSchedule(runnable);
            runnable.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(e);
        }
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public final Disposable scheduleDirect(Runnable runnable) {
        RxJavaPlugins.onSchedule(runnable);
        runnable.run();
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Worker task that waits for its due time before running; delayMillis holds an absolute time
     * on the worker's clock, not a duration.
     */
    public static final class DelayedTask implements Runnable {
        public final Runnable task;
        public final SynchronousWorker worker;
        public final long delayMillis;

        public DelayedTask(Runnable task, SynchronousWorker worker, long delayMillis) {
            this.task = task;
            this.worker = worker;
            this.delayMillis = delayMillis;
        }

        @Override
        public final void run() {
            if (!this.worker.disposed) {
                long delay = this.delayMillis;

                SynchronousWorker worker = this.worker;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // Block the calling thread until the task's execution time is reached
                long timeToRun = delay - worker.now(unit);
                if (timeToRun > 0) {
                    try {
                        Thread.sleep(timeToRun);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(e);
                        return;
                    }
                }

                // Disposal may happen during the sleep, so it is checked again before running.
                if (!this.worker.disposed) {
                    this.task.run();
                }
            }
        }
    }

    public static final class ScheduledTask implements Comparable {
        public final Runnable action;
        public final long execTimeMillis;
        public final int sequence;
        public volatile boolean disposed;

        public ScheduledTask(Runnable action, Long execTimeMillis, int sequence) {
            this.action = action;
            this.execTimeMillis = execTimeMillis;
            this.sequence = sequence;
        }

        @Override
        public final int compareTo(Object that) {
            ScheduledTask thatTask = (ScheduledTask) that;
            long otherExec = thatTask.execTimeMillis;
            // An earlier due time sorts first; on a tie the lower sequence wins, so tasks due at
            // 1250 ms with sequences 3 and 4 run in scheduling order.
            int execCompare = (this.execTimeMillis < otherExec ? -1 : (this.execTimeMillis == otherExec ? 0 : 1));
            if (execCompare == 0) {
                int sequence = this.sequence;
                int thatSequence = thatTask.sequence;
                return sequence < thatSequence ? -1 : (sequence <= thatSequence ? 0 : 1);
            } else {
                return execCompare;
            }
        }
    }

    public static final class SynchronousWorker extends Scheduler.Worker {
        public final PriorityBlockingQueue<ScheduledTask> queue;
        /**
         * Number of schedule calls the draining call has not yet accounted for; zero means no
         * drain is in progress.
         */
        public final AtomicInteger wip;
        public final AtomicInteger sequenceCounter;
        public volatile boolean disposed;

        public SynchronousWorker() {
            this.queue = new PriorityBlockingQueue<>();
            this.wip = new AtomicInteger();
            this.sequenceCounter = new AtomicInteger();
        }

        @Override
        public final Disposable schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
            // Converts the relative delay to an absolute due time, e.g. now 1000 ms plus 250 ms
            // gives 1250, used both for queue order and for the task's sleep.
            long time = now(TimeUnit.MILLISECONDS) + timeUnit.toMillis(delay);
            DelayedTask task = new DelayedTask(runnable, this, time);
            return schedule(task, time);
        }

        /**
         * Here the second argument is an absolute due time in milliseconds, used only as the queue
         * priority.
         */
        public final Disposable schedule(Runnable runnable, long delay) {
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }

            int sequence = this.sequenceCounter.incrementAndGet();
            ScheduledTask task = new ScheduledTask(runnable, delay, sequence);

            queue.add(task);
            // Only the first caller drains the queue; re-entrant calls just enqueue their task
            if (this.wip.getAndIncrement() == 0) {
                // Suppose the outer call sets wip to 1 and its task schedules another, raising wip
                // to 2. The loop runs the second task and finds the queue empty, so it subtracts
                // 1, leaving 1. It finds the queue empty again, subtracts 1 and exits at 0.
                int missed = 1;
                while (!this.disposed) {
                    task = queue.poll();
                    if (task == null) {
                        missed = this.wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else {
                        if (!task.disposed) {
                            task.action.run();
                        }
                    }
                }
                // Reached only after disposal; leftover tasks are dropped.
                queue.clear();
                return EmptyDisposable.INSTANCE;
            } else {
                // The task waits in the queue for the active drain, so the caller gets a handle
                // that can take it out before it runs.
                QueuedTaskRemover remover = new QueuedTaskRemover(task);
                return Disposables.fromRunnable(remover);
            }
        }

        @Override
        public final Disposable schedule(Runnable runnable) {
            // Undelayed work is due now, so it runs after tasks already due but before those due
            // later.
            long newTaskTimeMillis = now(TimeUnit.MILLISECONDS);
            return schedule(runnable, newTaskTimeMillis);
        }

        @Override
        public final void dispose() {
            disposed = true;
        }

        @Override
        public final boolean isDisposed() {
            return disposed;
        }

        public final class QueuedTaskRemover implements Runnable {
            public final ScheduledTask task;

            public QueuedTaskRemover(ScheduledTask task) {
                this.task = task;
            }

            @Override
            public final void run() {
                this.task.disposed = true;
                queue.remove(task);
            }
        }
    }
}
