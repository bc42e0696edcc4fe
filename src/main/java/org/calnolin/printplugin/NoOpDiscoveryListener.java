/*
 * Discovery listener that ignores every event: state changes and printer additions or removals all
 * do nothing, for callers that must pass a listener but need no results.
 */
package org.calnolin.printplugin;

import java.util.ArrayList;

public final class NoOpDiscoveryListener implements PrinterDiscoveryManager.DiscoveryListener {
    public NoOpDiscoveryListener() {
    }

    @Override
    public void onDiscoveryStateChanged() {
        // Intentionally empty
    }

    @Override
    public void onPrintersAdded(final ArrayList list) {
       // Intentionally empty
    }

    @Override
    public void onPrintersRemoved(final ArrayList list) {
        // Intentionally empty
    }
}
