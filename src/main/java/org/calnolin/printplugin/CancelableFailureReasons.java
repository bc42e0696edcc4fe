package org.calnolin.printplugin;

import java.util.ArrayList;

/**
 * Failure reasons that also show a toast on cancel or fail; each has a message in
 * getFailureMessage.
 */
public final class CancelableFailureReasons extends ArrayList<String> {
    public CancelableFailureReasons() {
        add("canceled-authentication-rejected");
        add("failed-accounting-missing");
        add("failed-p2p-connection");
        add("failed-pdf-size-limitation");
        add("failed-wifi-off");
        add("failed-not-connected-network");
        add("failed-wifi-direct-connection-lost");
        add("failed-pdl-unsupported-error");
    }
}
