/*
 * Exposes a printer's main, supplies and secure URIs and its capabilities Bundle.
 */
package org.calnolin.common;

import android.net.Uri;
import android.os.Bundle;

public interface PrinterCapabilities {
    Uri getPrinterUri();

    Uri getSuppliesUri();

    Uri getSecurePrinterUri();

    Bundle getPrinterCapabilities();
}
