package org.calnolin.printplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.calnolin.printservice.WprintService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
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
    private PrintFramework framework;

    {
        // Each test stands for a new process: the singletons made on an earlier test's
        // application (analytics, remote config, whose pending start the looper reset dropped)
        // are made again on this one.
        Analytics.instance = null;
        AppServiceHolder.sharedService = null;
        AppServiceHolder.initialized = false;
        AppServiceHolder.listeners.clear();
    }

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

    /** A document another app offers through its content provider. */
    public Uri offerDocument(String name, byte[] content) {
        Uri uri = Uri.parse("content://org.example.documents/shared/" + name);
        shadowOf(application.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(content));
        return uri;
    }

    /** Makes a bindService of the component reach the binder, as Android would. */
    public void serveBinding(ComponentName component, IBinder binder) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }

    /** Makes DirectOfficeClient's bindService reach a real DirectOfficeService. */
    public DirectOfficeService bindDirectOfficeService() {
        DirectOfficeService service = Robolectric.setupService(DirectOfficeService.class);
        serveBinding(new ComponentName(application, DirectOfficeService.class), service.onBind(new Intent()));
        return service;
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

    /** Turns the print service on in the system's print settings, as the user does. */
    public AppHost enablePrintService() {
        Settings.Secure.putString(application.getContentResolver(), "enabled_print_services",
                new ComponentName(application, CalnolinPrintService.class).flattenToShortString());
        return this;
    }

    /**
     * The device's own apps the screens hand off to: a browser, the system's chooser (for the
     * mail app), the print settings and the Wi-Fi settings.
     */
    public AppHost deviceApps() {
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        String[][] apps = {{"com.android.browser", Intent.ACTION_VIEW}, {"android", Intent.ACTION_CHOOSER},
                {"com.android.settings", "android.settings.ACTION_PRINT_SETTINGS"},
                {"com.android.settings.wifi", Settings.ACTION_WIFI_SETTINGS}};
        for (String[] app : apps) {
            ComponentName component = new ComponentName(app[0], app[0] + ".Main");
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(app[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (Intent.ACTION_VIEW.equals(app[1])) {
                filter.addDataScheme("https");
            }
            packages.addIntentFilterForActivity(component, filter);
        }
        return this;
    }

    /** Accepts the EULA the way its screen does. */
    public AppHost acceptEula() {
        app.setEulaAccepted(true);
        return this;
    }

    /**
     * Opens a printer discovery as a print dialog does: the framework sets its client on the
     * print service, creates a discovery session and starts discovery.
     */
    public PrintFramework startDiscovery() throws RemoteException {
        framework = new PrintFramework(printServiceController.get()).openSession();
        framework.startDiscovery(new ArrayList<>());
        return framework;
    }

    /**
     * The device joins a Wi-Fi network: Android tells every registered network callback, which
     * starts the network discovery.
     */
    public AppHost wifiAvailable() {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
        return this;
    }

    /** Wi-Fi was off for a moment: Android broadcasts the change of state. */
    public void wifiTurnedOff() {
        application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
    }

    public void stop() {
        if (framework != null) {
            try {
                framework.close();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        if (printServiceController != null) {
            printServiceController.destroy();
        }
        if (wprintService != null) {
            wprintService.onDestroy();
        }
        idle();
    }

    /** Taps the link of a text (a clickable span over the link's words). */
    public static void clickLink(TextView text, String link) {
        Spanned spanned = (Spanned) text.getText();
        int start = spanned.toString().indexOf(link);
        ClickableSpan[] spans = spanned.getSpans(start, start + link.length(), ClickableSpan.class);
        if (start < 0 || spans.length != 1) {
            throw new AssertionError("no link " + link + " in " + spanned);
        }
        spans[0].onClick(text);
    }

    /** Presses the latest dialog's positive button. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of this type in the tree under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
