/*
 * Lazily builds a single process-wide Firebase Remote Config instance and keeps the listeners that
 * are waiting for it to be ready. The first call initializes Firebase with the application
 * context, applies default settings, activates stored values and starts a fetch whose completion
 * goes to a DispatchingCallback. A listener that is passed in is always queued. If the initialized
 * flag is already set, that listener is taken back off the queue and called at once; while the
 * flag is false, listeners just wait in the queue.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.CopyOnWriteArrayList;

import components.DispatchingCallback;

public final class AppServiceHolder {
    /**
     * Duplicates are kept, so passing the same listener on two calls queues it twice; the ready
     * branch removes only one copy.
     */
    public static final CopyOnWriteArrayList<ReadyListener> listeners = new CopyOnWriteArrayList<>();
    @SuppressLint("StaticFieldLeak")
    public static FirebaseRemoteConfig sharedService;
    public static boolean initialized = false;

    public static synchronized FirebaseRemoteConfig getService(Context context) {
        return getService(context, null);
    }

    public static synchronized FirebaseRemoteConfig getService(Context context, ReadyListener callback) {
        if (callback != null) {
            listeners.add(callback);
        }
        if (sharedService == null) {
            // Keeping the application context means the static field does not hold on to a
            // caller's activity.
            Context appContext = context.getApplicationContext();
            FirebaseApp.initializeApp(appContext);
            FirebaseApp app = FirebaseApp.getInstance();
            sharedService = FirebaseRemoteConfig.getInstance(app);

            FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            FirebaseRemoteConfigSettings settings = settingsBuilder.build();
            sharedService.setConfigSettingsAsync(settings);
            sharedService.activate();
            sharedService.fetchAndActivate().addOnCompleteListener(new DispatchingCallback(9, appContext));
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
