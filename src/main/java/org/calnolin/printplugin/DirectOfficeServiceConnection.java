/*
 * Acts as the binder connection for DirectOfficeClient, writing the connected service interface
 * and the bound flag back into that client. On connect it wraps the binder, runs the queued tasks
 * that are still in PENDING state, clears the queue, and only then marks the client bound. On
 * disconnect it sets service to null and clears bound; no rebind is started here.
 */
package org.calnolin.printplugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.CopyOnWriteArrayList;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

import directoffice.IDirectOfficeService;

public final class DirectOfficeServiceConnection implements ServiceConnection {
    public final DirectOfficeClient client;


    /**
     * DirectOfficeClient creates this connection with itself as the client before calling
     * bindService.
     */
    public DirectOfficeServiceConnection(DirectOfficeClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder boundService) {

        Timber.d("DirectOfficeService connected");
        FirebaseCrashlytics.getInstance().log("DirectOfficeService connected");
        // Use the in-process implementation when available, otherwise a binder proxy
        IDirectOfficeService serviceInterface;
        // A null binder leaves client.service null, yet the queued tasks still run and bound still
        // becomes true.
        if (boundService == null) {
            serviceInterface = null;
        } else {
            // queryLocalInterface returns an object only when the binder lives in this process and
            // is registered under that descriptor; otherwise a Proxy sends the calls over the
            // binder.
            IInterface localInterface =
                    boundService.queryLocalInterface("com.qualcomm.DirectOffice.IDirectOfficeService");
            serviceInterface = localInterface != null && localInterface instanceof IDirectOfficeService
                    ? (IDirectOfficeService) localInterface
                    : new IDirectOfficeService.Stub.Proxy(boundService);
        }
        client.service = serviceInterface;

        CopyOnWriteArrayList<CoroutinesAsyncTask> buffer = client.pendingTasks;
        for (CoroutinesAsyncTask task : buffer) {
            // Tasks that are not in PENDING state are skipped here and then dropped by clear().
            if (task.getStatus().equals(CoroutinesAsyncTask.Status.PENDING)) {
                FirebaseCrashlytics.getInstance().log("AsyncTask.Status.PENDING execute task");
                task.execute();
            }
        }
        buffer.clear();
        // Set only after the queue has been drained.
        client.bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        FirebaseCrashlytics.getInstance().log("OfficeTiffRenderer service unexpectedly disconnected, reconnecting");
        Timber.d("OfficeTiffRenderer service unexpectedly disconnected, reconnecting");
        // With service null, onFinished skips release(); with bound false, it skips unbindService.
        client.service = null;
        client.bound = false;
    }
}
