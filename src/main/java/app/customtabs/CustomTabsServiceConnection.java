package app.customtabs;

import android.content.ComponentName;

import app.customtabs2.f_2;

public final class CustomTabsServiceConnection extends f_2 {
    public final CustomTabsConnectionHolder holder;

    public CustomTabsServiceConnection(CustomTabsConnectionHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        e9.a.l("CustomTabsService is disconnected");
        this.holder.client.set(null);
        this.holder.connectedLatch.countDown();
    }
}
