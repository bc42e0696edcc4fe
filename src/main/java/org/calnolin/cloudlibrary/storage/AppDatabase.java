package org.calnolin.cloudlibrary.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.AccessTokenDao;
import dao.CustomServiceDao;

/**
 * Provides a reference to an instance of the application's database implementation and a
 * reference to any data access objects required to access the application database.
 */
@Database(entities = {AccessToken.class, CustomServiceModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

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
                    RoomDatabase.Builder<AppDatabase> builder;
                    // The application context keeps the singleton from holding an activity alive.
                    builder = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "cloud_services.db");
                    // No migration required; the database may be recreated instead.
                    builder.fallbackToDestructiveMigration();
                    INSTANCE = builder.build();
                }
            }
        }
        return INSTANCE;
    }
}
