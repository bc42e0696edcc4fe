/*
 * Tests CalnolinApplication.onCreate by running it against prepared state and checking what it
 * leaves behind. The first test seeds old preferences, a managed restriction and a remote-config
 * default, starts the app again, then checks the migrated preferences, the enabled share target,
 * the loaded restrictions, RxJava's error handler and the rating counters. The second test defines
 * a second copy of the application class in its own class loader so the native library cannot
 * load, then checks the failure notification, the preference flag and that the rest of the start
 * is skipped. tearDown clears the remote-config defaults so they do not leak into other tests.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import handlers.DefaultHandler;

/** The app's start: CalnolinApplication.onCreate as Android runs it for the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * A field initializer, so AppHost resets the shared singletons before each test method runs.
     */
    private final AppHost host = new AppHost();
    private final CalnolinApplication app = host.app;

    @Test
    public void startMigratesPreferencesEnablesOneShareTargetLoadsRestrictionsAndResetsRatingCounters() throws Exception {
        assertFalse("the native library loaded at start", app.nativeLibraryFailed);
        // Values an older version stored, and the managed configuration the device's admin set.
        SharedPreferences prefs = app.preferences;
        prefs.edit().putString(app.getString(R.string.calnolin_preference_key__accounting_enabled), "yes")
                .putBoolean(app.getString(R.string.calnolin_preference_key__pin), true)
                .putInt(app.getString(R.string.preference__key_successful_print_job_count), 7)
                .putLong(app.getString(R.string.preference__key_app_version), 2019006).apply();
        Bundle restrictions = new Bundle();
        restrictions.putString("Duplex", "1");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        // The remote setting that asks for the reset after an upgrade.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap("rate_dialog_reset_counters_on_app_upgrade", true));

        // The process starts again with these values.
        app.onCreate();
        AppHost.idle();

        // getBoolean would throw on a key still holding the string "yes", so this passing shows
        // the start rewrote the value as a boolean.
        assertTrue(prefs.getBoolean(app.getString(R.string.calnolin_preference_key__accounting_enabled), false));
        assertEquals("0", prefs.getString(app.getString(R.string.calnolin_preference_key__duplex), null));
        assertFalse(prefs.contains(app.getString(R.string.calnolin_preference_key__pin)));
        // Behind the EULA, analytics stays opted out.
        assertFalse(prefs.getBoolean(app.getString(R.string.calnolin_preference_key__analytics_enabled), true));
        // No Play services here: the share target without the Office types is the one enabled.
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, ShareToPrintActivity.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, app.getPackageName() + ".ShareToPrintWithoutOfficeActivity")));
        assertEquals("1", app.restrictions.bundle.getString("Duplex"));
        // The start installs DefaultHandler as RxJava's global error handler, replacing whatever
        // an earlier test left there.
        assertTrue(RxJavaPlugins.getErrorHandler() instanceof DefaultHandler);
        // The rating counters of the older version are gone and this version is recorded.
        assertFalse(prefs.contains(app.getString(R.string.preference__key_successful_print_job_count)));
        // 2019006 was stored before the start and 2019007 is read after it, so this expects the
        // running version to be 2019007.
        assertEquals(2019007L, prefs.getLong(app.getString(R.string.preference__key_app_version), 0));
    }

    @After
    public void tearDown() {
        // FirebaseRemoteConfig.getInstance returns a shared instance, so the reset flag set above
        // would otherwise remain for later tests.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
    }

    /**
     * The native library is already bound to the app's class loader, so a CalnolinApplication
     * loaded by another class loader cannot load it: the start of a broken install.
     */
    @Test
    public void startWithoutTheNativeLibraryPostsInstallationFailed() throws Exception {
        ClassLoader appLoader = CalnolinApplication.class.getClassLoader();
        // Defines only CalnolinApplication itself from the app loader's class bytes and delegates
        // every other name to the parent, so the copy shares R, AppRestrictions and all other
        // classes with the app.
        ClassLoader loader = new ClassLoader(appLoader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(CalnolinApplication.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // The class-loading lock and the findLoadedClass check keep a second request for
                // the same name from calling defineClass twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        byte[] bytes = read(appLoader.getResourceAsStream(name.replace('.', '/') + ".class"));
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            }
        };
        // The resulting class is distinct from CalnolinApplication, so the instance can only be
        // typed as Application, and its fields are read by reflection below.
        Application broken = (Application) loader.loadClass(CalnolinApplication.class.getName())
                .getDeclaredConstructor().newInstance();
        // attachBaseContext is protected in ContextWrapper. Attaching the real app's base context
        // gives the copy the same preferences and system services that the assertions read through
        // app.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(broken, app.getBaseContext());

        broken.onCreate();

        assertTrue(broken.getClass().getField("nativeLibraryFailed").getBoolean(broken));
        // Read through the real app's NotificationManager, which the copy reached through the
        // shared base context.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1004);
        assertNotNull("installation failed notification", notification);
        assertEquals(app.getString(R.string.installation_failed_notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://printservice.example/print-from-android", page.getDataString());
        assertTrue(app.preferences.getBoolean(
                app.getString(R.string.calnolin_preference_key__installation_failed_notification_shown), false));
        // The early return skips the rest of the start.
        Object skipped = broken.getClass().getField("restrictions").get(broken);
        // A null bundle shows the restrictions were never loaded, while the first test finds the
        // managed values there.
        assertNull(((app.ui2.AppRestrictions) skipped).bundle);
    }

    /**
     * Reads the whole class file and closes the stream. An IOException becomes unchecked because
     * loadClass can only throw ClassNotFoundException.
     */
    private static byte[] read(InputStream in) {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
