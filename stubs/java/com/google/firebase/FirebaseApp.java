package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for FirebaseApp, the entry point of Google's Firebase services, which can't be had here
 * (it needs the app's Google services configuration). It keeps the members the app calls: the
 * default app exists once initializeApp has run, and getInstance fails before that, as the real one
 * does.
 */
public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }
}
