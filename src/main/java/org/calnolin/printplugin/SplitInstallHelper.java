package org.calnolin.printplugin;

/**
 * Types for the share screen's helpers.
 */
public final class SplitInstallHelper {

    private SplitInstallHelper() {
    }

    /**
     * Receives the outcome of a share job: an empty or null result is success, anything else is the
     * error text to show.
     */
    public interface SplitInstallCallback {
        void handleShareResult(String result);
    }
}
