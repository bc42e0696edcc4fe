package org.calnolin.printlibrary;

import android.print.PrinterId;
import android.print.PrinterInfo;

/**
 * Interface provided by the client application to supply printer credentials.
 */
public interface PrinterAuthenticationListener {
    /**
     * authType is "basic", "digest" or "none"; credentials are the ones that failed, if any.
     */
    void onAuthenticationRequest(PrinterId printerId, String authType, Credentials credentials);

    void onPrinterCapabilitiesDiscovered(PrinterInfo printerInfo, String authType);
}
