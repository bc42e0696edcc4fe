/*
 * Concrete client for a connected Custom Tabs service; it only forwards the service interface and
 * component name to CustomTabsClient.
 */
package app.customtabs2;

import android.content.ComponentName;
import android.support.customtabs.ICustomTabsService;

public final class CustomTabsSessionImpl extends CustomTabsClient {
    public CustomTabsSessionImpl(ICustomTabsService service, ComponentName componentName) {
        super(service, componentName);
    }
}
