/*
 * Callback that runs when the app service is ready and does one of two startup jobs for the rating
 * prompt, chosen by mode. One job schedules a delayed prompt on the home screen, and the other
 * clears the rating counters after an app update. Both read remote flags through
 * AppServiceHolder.getService.
 */
package app.ui2;

import android.content.ContextWrapper;

import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.R;

import timber.log.Timber;

/**
 * Runs once the app service is ready. Mode 0 needs a HomeActivity context and every other mode a
 * CalnolinApplication context, otherwise the cast throws.
 */
public final class RatingStartupTask implements AppServiceHolder.ReadyListener {
    public final ContextWrapper context;
    public final int mode;

    public RatingStartupTask(ContextWrapper context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onReady() {
        final int value = mode;
        final ContextWrapper context = this.context;
        switch (value) {
            case 0: {
                HomeActivity home = (HomeActivity) context;
                // The prompt is scheduled only when the traverse flag is off and the idle delay is
                // nonzero. When it fires, getService is called again with a RatingPromptCallback
                // for the same activity.
                if (!AppServiceHolder.getService(home).getBoolean("rate_dialog_should_user_traverse_app")) {
                    long debugDelay = AppServiceHolder.getService(home).getLong("rate_dialog_idle_launcher_millis");
                    if (debugDelay != 0) {
                        // postDelayed takes milliseconds, so a delay of 5000 waits five seconds on
                        // home.handler.
                        home.handler.postDelayed(() -> AppServiceHolder.getService(home, new RatingPromptCallback(home, true)), debugDelay);
                    }
                }
                break;
            }

            default: {
                CalnolinApplication application = (CalnolinApplication) context;
                if (AppServiceHolder.getService(application).getBoolean("rate_dialog_reset_counters_on_app_upgrade")) {
                    // A missing stored version reads as 0. If the package lookup throws, pInfo
                    // stays null and the current version is also taken as 0.
                    long prevVersion = application.preferences.getLong(application.getString(R.string.preference__key_app_version), 0);
                    android.content.pm.PackageInfo pInfo = null;
                    try {
                        pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    }
                    // getLongVersionCode exists only from Android P, so older versions use the int
                    // versionCode.
                    long currVersion = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                            (pInfo == null ? 0 : pInfo.getLongVersionCode()) : (pInfo == null ? 0 : pInfo.versionCode);
                    Timber.d("Stored App Version : " + prevVersion + " Current App Version : " + currVersion);
                    /* reset rating counters if a new app version has been installed */
                    if (currVersion != prevVersion) {
                        // For example, stored 0 and current 42 remove the print job and dialog
                        // open counters, store 42 and call savePromptForRating with 2. On the next
                        // start both versions are 42 and nothing is reset.
                        android.content.SharedPreferences.Editor editor = application.preferences.edit();
                        editor.remove(application.getString(R.string.preference__key_successful_print_job_count));
                        editor.remove(application.getString(R.string.preference__key_rating_dialog_open_count));
                        editor.putLong(application.getString(R.string.preference__key_app_version), currVersion);
                        editor.apply();
                        CalnolinApplication.savePromptForRating(application, 2);
                    }
                }
                break;
            }
        }
    }
}
