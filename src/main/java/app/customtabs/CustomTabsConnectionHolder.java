/*
 * Holds the state shared by one Custom Tabs service binding: a weak reference to the caller's
 * context, the currently published client, a one-shot latch that waiting threads block on, and the
 * connection object bound to it.
 */
package app.customtabs;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import androidx.browser.customtabs.CustomTabsClient;

public final class CustomTabsConnectionHolder {
    public final WeakReference<Context> context;
    public final AtomicReference<CustomTabsClient> client;
    public final CountDownLatch connectedLatch;
    public CustomTabsServiceConnection connection;

    public CustomTabsConnectionHolder(Context context) {
        this.context = new WeakReference<>(context);
        this.client = new AtomicReference<>();
        this.connectedLatch = new CountDownLatch(1);
    }
}
