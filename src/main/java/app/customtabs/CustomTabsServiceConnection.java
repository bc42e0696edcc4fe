/*
 * Forwards Custom Tabs service events into a shared holder. On connect it warms up the browser,
 * stores the client and opens the latch. On disconnect it clears the client and opens the latch as
 * well, so a thread waiting on the latch is released either way.
 */
package app.customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;

import net.openid.appauth.internal.Logger;

public final class CustomTabsServiceConnection extends androidx.browser.customtabs.CustomTabsServiceConnection {
    public final CustomTabsConnectionHolder holder;

    public CustomTabsServiceConnection(CustomTabsConnectionHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
        Logger.debug("CustomTabsService is connected");
        // A failed warmup is ignored, and the client is still published.
        client.warmup(0L);
        this.holder.client.set(client);
        this.holder.connectedLatch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Logger.debug("CustomTabsService is disconnected");
        this.holder.client.set(null);
        this.holder.connectedLatch.countDown();
    }
}
