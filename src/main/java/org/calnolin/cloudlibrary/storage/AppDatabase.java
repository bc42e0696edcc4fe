package org.calnolin.cloudlibrary.storage;

import android.content.Context;

import dao.AccessTokenDao;
import dao.CustomServiceDao;

import k1.i_2;
import k1.j_2;

/**
 * Provides a reference to an instance of the application's database implementation and a
 * reference to any data access objects required to access the application database.
 */
public abstract class AppDatabase extends j_2 {

    // Data Access Objects

    /**
     * @return Data Access Object for the Access Token table.
     */
    public abstract AccessTokenDao accessTokenDao();

    /**
     * @return Data Access Object for the Custom Service table.
     */
    public abstract CustomServiceDao customServiceDao();

    // Instance

    public static volatile AppDatabase INSTANCE;

    /**
     * @return Application Database Instance, and builds instance if it does not already exist.
     */
    public static AppDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check stops two threads from each building one.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    j_2.a builder;
                    // The application context keeps the singleton from holding an activity alive.
                    builder = i_2.a(context.getApplicationContext());
                    // No migration required; the database may be recreated instead.
                    builder.j = false;
                    builder.k = true;
                    INSTANCE = (AppDatabase) builder.a();
                }
            }
        }
        return INSTANCE;
    }
}
