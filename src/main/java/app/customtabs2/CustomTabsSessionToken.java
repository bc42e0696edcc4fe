/*
 * Immutable holder for the service, the callback and the component name that together identify one
 * Custom Tabs session.
 */
package app.customtabs2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

public final class CustomTabsSessionToken {

    public final ICustomTabsService service;
    public final ICustomTabsCallback callback;
    public final ComponentName componentName;
    public final PendingIntent pendingIntent;

    public CustomTabsSessionToken(ICustomTabsService service, ICustomTabsCallback callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
        // The only constructor leaves pendingIntent null, so any code reading it must handle null.
        this.pendingIntent = null;
    }
}
