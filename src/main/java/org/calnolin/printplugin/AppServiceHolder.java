package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import components.DispatchingCallback;

public final class AppServiceHolder {
    public static final CopyOnWriteArrayList<ReadyListener> listeners = new CopyOnWriteArrayList<>();
    @SuppressLint("StaticFieldLeak")
    public static o6.c_2 sharedService;
    public static boolean initialized = false;

    public static synchronized o6.c_2 getService(Context context) {
        return getService(context, null);
    }

    public static synchronized o6.c_2 getService(Context context, ReadyListener callback) {
        if (callback != null) {
            listeners.add(callback);
        }
        if (sharedService == null) {
            Context appContext = context.getApplicationContext();
            d5.d_2.e(appContext);
            d5.d_2 app = d5.d_2.b();
            app.a();
            sharedService = ((o6.h_2) app.d.a(o6.h_2.class)).c();

            o6.d_2.a settingsBuilder = new o6.d_2.a();
            o6.d_2 settings = new o6.d_2(settingsBuilder);
            o6.c_2 service = sharedService;
            o6.a applySettings = new o6.a(service, 0, settings);
            o3.j_2.b(service.c, applySettings);
            sharedService.d();
            sharedService.a().b(new DispatchingCallback(9, appContext));
        } else if (initialized && callback != null) {
            // already set up: notify the listener right away
            listeners.remove(callback);
            callback.onReady();
        }

        return sharedService;
    }

    public interface ReadyListener {
        void onReady();
    }
}
