/*
 * Routes four callback interfaces into one object that holds an untyped target. A media-size
 * selection refreshes a printer-info activity. A finished remote-config fetch logs the fetched
 * values and releases waiting listeners. A fragment result of 100 opens the home activity, and a
 * tracking opt-out records the printer and shows a toast.
 */
package components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.print.PrinterId;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printplugin.AdditionalMediaDialog;
import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

import app.printui.CallbackFragment;

import timber.log.Timber;

// One callback class for many interfaces; kind selects the behaviour where an interface is shared.
// The kinds that served Firebase Crashlytics' and its data transport's internals, and a newer home
// screen's message links, are not in this build: their classes are in neither the tree nor its
// dependencies.
public final class DispatchingCallback implements OnCompleteListener, CalnolinCore.TrackOptedOutListener, AdditionalMediaDialog.MediaSelectionListener, CallbackFragment.Listener {
    /**
     * Every method casts target to its own type, so a callback built for another role throws
     * ClassCastException.
     */
    public final int kind;
    /**
     * The object each callback acts on; set once in the constructor and never replaced.
     */
    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMediaSizesSelected(ArrayList list) {
        // The selected list argument is ignored; only the activity's adapter refresh runs.
        CalnolinPrinterInfoActivity target = (CalnolinPrinterInfoActivity)this.target;
        target.refreshMediaAdapter();
    }

    @Override
    public final void onComplete(Task remoteConfigFetchTask) {
        // Here the target must be a Context, used to look up the config service for each logged
        // value.
        Context context = (Context)this.target;
        // Set before checking success, so a failed fetch still marks the holder as initialized.
        AppServiceHolder.initialized = true;
        if (remoteConfigFetchTask.isSuccessful()) {
            Timber.d("Successfully fetched remote config params");
            // Each log line fetches the service again and reads one key; the values are only
            // logged, not kept.
            Timber.d("Retrieved config %s value: %s", "job_completion_time_delay", Long.valueOf(AppServiceHolder.getService(context).getLong("job_completion_time_delay")));
            // The long is cast to int for the %d format, so a value outside the int range would
            // log wrapped.
            Timber.d("Retrieved config %s value: %d", "rate_dialog_min_successful_prints_count", Integer.valueOf((int) AppServiceHolder.getService(context).getLong("rate_dialog_min_successful_prints_count")));
            Timber.d("Retrieved config %s value: %d", "rate_dialog_max_open_count", Integer.valueOf((int) AppServiceHolder.getService(context).getLong("rate_dialog_max_open_count")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_reset_counters_on_app_upgrade", Boolean.valueOf(AppServiceHolder.getService(context).getBoolean("rate_dialog_reset_counters_on_app_upgrade")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_should_user_traverse_app", Boolean.valueOf(AppServiceHolder.getService(context).getBoolean("rate_dialog_should_user_traverse_app")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_idle_launcher_millis", Long.valueOf(AppServiceHolder.getService(context).getLong("rate_dialog_idle_launcher_millis")));
        } else {
            // On failure no values are read, but the listeners below are still notified.
            Timber.w("Failed to fetch remote config params");
        }
        // Listeners run on both outcomes, in list order.
        Iterator it = AppServiceHolder.listeners.iterator();
        while (it.hasNext()) {
            ((AppServiceHolder.ReadyListener)it.next()).onReady();
        }
        // Cleared after notifying, so each registered listener fires once and a later completion
        // does not call it again.
        AppServiceHolder.listeners.clear();
    }

    @Override
    public final void onResult(int result) {
        Fragment fragment = (Fragment)this.target;
        // Only result 100 navigates; any other value returns with no effect.
        if (result != 100) {
            fragment.getClass();
            return;
        }
        // A fragment not attached to an activity gives null here, and then nothing happens.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            fragment.startActivity(new Intent(activity, HomeActivity.class));
            // The current activity finishes after starting home, so going back does not return to
            // it.
            activity.finish();
        }
    }

    @Override
    public final void onTrackOptedOut(PrinterId printerId) {
        CalnolinPrintService calnolinPrintService = (CalnolinPrintService)this.target;
        // The printer's local id is recorded as opted out before the user is told.
        PrintServiceUtils.addOptedOutPrinter(calnolinPrintService, printerId.getLocalId());
        // The toast uses the print service as its context.
        Toast.makeText(calnolinPrintService, calnolinPrintService.getString(R.string.calnolin_print_wfds_unsupported_printer), Toast.LENGTH_SHORT).show();
    }
}
