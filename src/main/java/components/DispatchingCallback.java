package components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrinterId;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import async.CompletionListener;
import async.PendingResult;
import async.ResultHandler;

import app.callback.Listeners;
import callback.ValueProvider;

import codec.PayloadFormat;

import com.google.firebase.crashlytics.ndk.CrashlyticsNdkRegistrar;

import crash.NativeComponent;
import crash.NativeComponentHolder;

import app.events.BundleListener;

import files.FileStore;
import files.SessionFileFilter;

import functions.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import logging.DroppedEvent;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printplugin.AdditionalMediaDialog;
import org.calnolin.printplugin.AppServiceHolder;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.PrinterListAdapter;
import org.calnolin.printplugin.R;

import app.printui.CallbackFragment;
import app.printui.HowToFragment;

import relay.BundleRelay;

import reports.ReportExecutors;
import reports.ReportResult;
import reports.ReportSender;

import store.EventStore;
import store.StoreAction;

import app.task.Executor2;

import timber.log.Timber;

// One callback class for many interfaces; kind selects the behaviour where an interface is shared.
public final class DispatchingCallback implements ComponentFactory, Executor2.Task, EventStore.Function, Transform, BundleListener, Listeners.Callback, CompletionListener, ResultHandler, PrintServiceUtils.LinkClickListener, CalnolinCore.TrackOptedOutListener, AdditionalMediaDialog.MediaSelectionListener, CallbackFragment.Listener {
    /**
     * kind is checked only in createComponent (0 returns target itself) and in handle (7 handles a
     * report result). Every other method casts target to its own type, so a callback built for
     * another role throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object compute() {
        return ((StoreAction)this.target).execute();
    }

    @Override
    public final Object apply(Object obj) {
        EventStore eventStore = (EventStore)this.target;
        Cursor cursor = (Cursor)obj;
        PayloadFormat defaultFormat = EventStore.DEFAULT_FORMAT;
        eventStore.getClass();
        // Each remaining row is recorded as a drop with reason MAX_RETRIES_REACHED, using column 0
        // as an int and column 1 as a string. An empty cursor records nothing. The method always
        // returns null.
        while (cursor.moveToNext()) {
            eventStore.recordDrop(cursor.getInt(0), DroppedEvent.Reason.MAX_RETRIES_REACHED, cursor.getString(1));
        }
        return null;
    }

    @Override
    public final Object createComponent(ComponentScope container) {
        switch (this.kind) {
            case 0:
                return this.target;
            default:
                // Any kind other than 0 goes here.
                return CrashlyticsNdkRegistrar.a((CrashlyticsNdkRegistrar)this.target, container);
        }
    }

    @Override
    public final void onMediaSizesSelected(ArrayList list) {
        CalnolinPrinterInfoActivity target = (CalnolinPrinterInfoActivity)this.target;
        LinkedHashMap linkedHashMap = CalnolinPrinterInfoActivity.stateMessages;
        // The selected list is not passed on; the adapter refreshes from the activity's own state.
        target.refreshMediaAdapter();
    }

    @Override
    public final Object handle(PendingResult result) {
        switch (this.kind) {
            // On success, this session's files are deleted from all three report directories and
            // true is returned. On failure the files stay and false is returned.
            case 7:
                ReportSender sender = (ReportSender)this.target;
                sender.getClass();
                boolean successful = result.isSuccessful();
                boolean handled = false;
                if (successful) {
                    ReportResult report = (ReportResult) result.getResult();
                    String message = "Crashlytics report successfully enqueued to DataTransport: " + report.getSessionId();
                    // 3 is Log.DEBUG, so the message is built and logged only when debug logging
                    // is on for this tag.
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", message, null);
                    }
                    String sessionId = report.getSessionId();
                    FileStore fileStore = sender.fileStore;
                    fileStore.getClass();
                    SessionFileFilter filter = new SessionFileFilter(sessionId);
                    ArrayList reportFiles = FileStore.combine(new List[]{FileStore.listFiles(fileStore.reportsDir, filter), FileStore.listFiles(fileStore.nativeReportsDir, filter), FileStore.listFiles(fileStore.priorityReportsDir, filter)});
                    Iterator it = reportFiles.iterator();
                    while (it.hasNext()) {
                        ((File)it.next()).delete();
                    }
                    handled = true;
                } else {
                    Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", result.getException());
                }
                return handled;
            default:
                // Every other kind releases one waiter on the latch, whether or not the result
                // succeeded.
                CountDownLatch countDownLatch = (CountDownLatch)this.target;
                ExecutorService executorService = ReportExecutors.EXECUTOR;
                countDownLatch.countDown();
                return null;
        }
    }

    @Override
    public final void onUrlClicked(String url) {
        HomeActivity homeActivity = (HomeActivity)this.target;
        int none = HomeActivity.NONE;
        // The URL is compared with localized strings, so link text must equal these resources
        // exactly. A URL that matches none of them does nothing.
        if (homeActivity.getString(R.string.location_settings).equals(url)) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri packageUri = PrintServiceUtils.getPackageUri(homeActivity.getApplication());
            intent.setFlags(335544320);
            intent.setData(packageUri);
            homeActivity.startActivity(intent);
        } else if (homeActivity.getString(R.string.device_location).equals(url)) {
            PrintServiceUtils.requestLocation(homeActivity, 202);
        } else if (homeActivity.getString(R.string.device_ble).equals(url)) {
            try {
                homeActivity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 201);
            } catch (SecurityException unused) {
                Toast.makeText(homeActivity, (int)R.string.txt_ble_security_exception_check_permissions, 1).show();
            }
        } else if (homeActivity.getString(R.string.learn_more).equals(url)) {
            // Each click flips the flag and rebuilds the message item, so the message toggles
            // between its two forms.
            homeActivity.troubleshootingEnabled = !homeActivity.troubleshootingEnabled;
            PrinterListAdapter.MessageItem messageItem = new PrinterListAdapter.MessageItem(homeActivity.createMessage(), 1, homeActivity.bleActionListener);
            homeActivity.printerListFragment.showMessageItem(messageItem);
        }
    }

    @Override
    public final void onComplete(PendingResult remoteConfigFetchTask) {
        Context context = (Context)this.target;
        // The holder is marked initialized and its listeners notified whether or not the fetch
        // succeeded.
        AppServiceHolder.initialized = true;
        if (remoteConfigFetchTask.isSuccessful()) {
            Timber.d("Successfully fetched remote config params");
            // These lookups only log the fetched values; nothing is stored here.
            Timber.d("Retrieved config %s value: %s", "job_completion_time_delay", Long.valueOf(AppServiceHolder.getService(context).getLong("job_completion_time_delay")));
            Timber.d("Retrieved config %s value: %d", "rate_dialog_min_successful_prints_count", Integer.valueOf((int) AppServiceHolder.getService(context).getLong("rate_dialog_min_successful_prints_count")));
            Timber.d("Retrieved config %s value: %d", "rate_dialog_max_open_count", Integer.valueOf((int) AppServiceHolder.getService(context).getLong("rate_dialog_max_open_count")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_reset_counters_on_app_upgrade", Boolean.valueOf(AppServiceHolder.getService(context).getBoolean("rate_dialog_reset_counters_on_app_upgrade")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_should_user_traverse_app", Boolean.valueOf(AppServiceHolder.getService(context).getBoolean("rate_dialog_should_user_traverse_app")));
            Timber.d("Retrieved config %s value: %s", "rate_dialog_idle_launcher_millis", Long.valueOf(AppServiceHolder.getService(context).getLong("rate_dialog_idle_launcher_millis")));
        } else {
            Timber.w("Failed to fetch remote config params");
        }
        Iterator it = AppServiceHolder.listeners.iterator();
        while (it.hasNext()) {
            ((AppServiceHolder.ReadyListener)it.next()).onReady();
        }
        // Cleared after notifying, so each listener is called only once.
        AppServiceHolder.listeners.clear();
    }

    @Override
    public final void accept(ValueProvider provider) {
        NativeComponentHolder holder = (NativeComponentHolder)this.target;
        holder.getClass();
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null);
        }
        // Replaces the holder's component with whatever the provider returns.
        holder.component.set((NativeComponent)provider.get());
    }

    @Override
    public final void onBundle(Bundle bundle) {
        ((BundleRelay)this.target).listener.onBundle(bundle);
    }

    @Override
    public final void onResult(int result) {
        Fragment fragment = (HowToFragment)this.target;
        int initialPage = HowToFragment.INITIAL_PAGE;
        // Only result 100 navigates; any other value returns without doing anything.
        if (result != 100) {
            fragment.getClass();
            return;
        }
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity, and then no navigation happens.
        if (activity != null) {
            fragment.startActivity(new Intent(activity, HomeActivity.class));
            activity.finish();
        }
    }

    @Override
    public final void onTrackOptedOut(PrinterId printerId) {
        CalnolinPrintService calnolinPrintService = (CalnolinPrintService)this.target;
        String actionCertificateAccept = CalnolinPrintService.ACTION_CERTIFICATE_ACCEPT;
        calnolinPrintService.getClass();
        // The printer's local id is recorded as opted out before the short toast is shown.
        PrintServiceUtils.addOptedOutPrinter(calnolinPrintService, printerId.getLocalId());
        Toast.makeText(calnolinPrintService, calnolinPrintService.getString(R.string.calnolin_print_wfds_unsupported_printer), 0).show();
    }
}
