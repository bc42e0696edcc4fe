/*
 * Registers factories for RxJava's single, computation, I/O and new-thread schedulers with
 * RxJavaPlugins when the class is first initialised, and keeps the resulting I/O scheduler in
 * sharedInstance. Each Callable returns the instance held by a nested holder class, so each
 * scheduler is built when its holder is first loaded, which happens on the first call of that
 * Callable.
 */
package app.startup;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

import app.scheduling.SynchronousScheduler;

public final class Bootstrap {

    public static final Scheduler sharedInstance;

    static {
        // Each Callable is handed to RxJavaPlugins in this order: print, analytics, service, then
        // settings after the SynchronousScheduler.ZERO read. Keep this order when adding steps.
        RxJavaPlugins.initSingleScheduler(new PrintInit());
        RxJavaPlugins.initComputationScheduler(new AnalyticsInit());
        // initIoScheduler calls the factory, directly or through an installed init handler, and
        // returns the scheduler it yields; the return values of the other three init calls are
        // dropped.
        sharedInstance = RxJavaPlugins.initIoScheduler(new ServiceInit());
        // static read; the value is not used
        int ignored = SynchronousScheduler.ZERO;
        RxJavaPlugins.initNewThreadScheduler(new SettingsInit());
    }


    public static final class ServiceInit implements Callable {
        @Override
        public final Object call() {
            return ServiceHolder.instance;
        }
    }

    public static final class AnalyticsInit implements Callable {
        @Override
        public final Object call() {
            return AnalyticsHolder.instance;
        }
    }

    public static final class PrintInit implements Callable {
        @Override
        public final Object call() {
            return PrintHolder.instance;
        }
    }

    public static final class SettingsInit implements Callable {
        @Override
        public final Object call() {
            return SettingsHolder.instance;
        }
    }

    /**
     * The JVM runs each holder's static initialiser once, on first access, so each scheduler is
     * created lazily and only once.
     */
    public static final class SettingsHolder {
        public static final NewThreadScheduler instance = new NewThreadScheduler();
    }

    public static final class ServiceHolder {
        public static final IoScheduler instance = new IoScheduler();
    }

    public static final class AnalyticsHolder {
        public static final ComputationScheduler instance = new ComputationScheduler();
    }

    public static final class PrintHolder {
        public static final SingleScheduler instance = new SingleScheduler();
    }
}
