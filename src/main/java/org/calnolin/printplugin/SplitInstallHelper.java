package org.calnolin.printplugin;

/**
 * Types shared by the share-to-print steps that report back to ShareToPrintActivity.
 */
public final class SplitInstallHelper {

    private SplitInstallHelper() {
    }

    /**
     * Receives the end of a share step: an empty or null result means the document was handed to
     * printing, anything else is the error text to show.
     */
    public interface SplitInstallCallback {
        void handleShareResult(String result);
    }
}
