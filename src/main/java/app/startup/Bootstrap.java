package app.startup;

import b7.p_2;

import java.util.concurrent.Callable;

import app.scheduling.i_2;
import app.scheduling.j_2;

/**
 * Runs the four init steps once, on first use of the class, in the order below. Only ServiceInit's
 * result is kept, as sharedInstance.
 */
public final class Bootstrap {

    public static final p_2 sharedInstance;

    static {
        // Each Callable is handed to u7.a.a in this order: print, analytics, service, then
        // settings after the j_2.b read. Keep this order when adding steps.
        u7.a.a(new PrintInit());
        u7.a.a(new AnalyticsInit());
        sharedInstance = u7.a.a(new ServiceInit());
        // static read; the value is not used
        int ignored = j_2.b;
        u7.a.a(new SettingsInit());
    }


    /**
     * Reading a holder's static field is what first initializes that holder class and builds its
     * one instance.
     */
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
     * Holder classes build their object once, when the class is first initialized.
     */
    public static final class SettingsHolder {
        public static final q7.c_2 instance = new q7.c_2();
    }

    public static final class ServiceHolder {
        public static final q7.b_2 instance = new q7.b_2();
    }

    public static final class AnalyticsHolder {
        public static final q7.a instance = new q7.a();
    }

    public static final class PrintHolder {
        public static final i_2 instance = new i_2();
    }
}
