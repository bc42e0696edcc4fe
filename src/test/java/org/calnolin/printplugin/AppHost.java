package org.calnolin.printplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.calnolin.printservice.WprintService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part for the app's tests: Android binds WprintService for Wprint and creates the
 * print service that the screens bind (CalnolinPrintService.PrintServiceBinding).
 */
public final class AppHost {
    public final Application application = RuntimeEnvironment.getApplication();
    public final CalnolinApplication app = (CalnolinApplication) application;
    public WprintService wprintService;
    public ServiceController<CalnolinPrintService> printServiceController;

    public AppHost() {
        // Android's own package, whose resources name the platform's media sizes.
        shadowOf(application.getPackageManager()).addPackage("android");
        ShadowPackageManager.resources.put("android", Resources.getSystem());
    }

    /** Makes Wprint's bindService reach a real WprintService, as Android would. */
    public AppHost bindWprintService() {
        wprintService = Robolectric.buildService(WprintService.class).create().get();
        Intent bind = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null,
                application, WprintService.class);
        IBinder binder = wprintService.onBind(bind);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, WprintService.class), binder);
        return this;
    }

    /** Creates the print service (with WprintService behind it) as the print framework would. */
    public CalnolinPrintService startPrintService() {
        if (wprintService == null) {
            bindWprintService();
        }
        printServiceController = Robolectric.buildService(CalnolinPrintService.class).create();
        idle();
        return printServiceController.get();
    }

    /** Accepts the EULA the way its screen does. */
    public AppHost acceptEula() {
        app.setEulaAccepted(true);
        return this;
    }

    public void stop() {
        if (printServiceController != null) {
            printServiceController.destroy();
        }
        if (wprintService != null) {
            wprintService.onDestroy();
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
