/*
 * Turns the binder delivered when the Custom Tabs service binds into a client session. It warms
 * the service up, then hands the session to a binding object that waiting threads block on through
 * a latch. The application context must be set before the connection completes.
 */
package app.customtabs2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsService;

import browser.TabsBinding;
import browser.TabsConnection;

import logging.Logger;

/**
 * An abstract service connection for binding a Custom Tabs service.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection {
    /**
     * This must be non-null before onServiceConnected runs, or the callback throws
     * IllegalStateException.
     */
    public Context applicationContext;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Context context = this.applicationContext;
        if (context != null) {
            final ICustomTabsService client = ICustomTabsService.Stub.asInterface(iBinder);
            final CustomTabsSessionImpl session = new CustomTabsSessionImpl(client, componentName);
            // The cast requires every concrete subclass to be a TabsConnection; any other subclass
            // fails here with ClassCastException.
            TabsConnection connection = (TabsConnection) this;
            Logger.log("CustomTabsService is connected");
            try {
                // A failed warmup is ignored, and the session is still published.
                client.warmup(0L);
            } catch (RemoteException e) {
            }
            TabsBinding binding = connection.binding;
            // The session is stored before the latch is counted down, so a thread released by the
            // latch finds it already set.
            binding.clientRef.set(session);
            binding.connectedLatch.countDown();
        }
        else {
            throw new IllegalStateException("Custom Tabs Service connected before an applicationcontext has been provided.");
        }
    }
}
