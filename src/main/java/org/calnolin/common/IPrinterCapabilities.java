/*
 * Exposes a printer's capabilities as a Bundle, together with its secure and supplies URIs.
 */
package org.calnolin.common;

import android.net.Uri;
import android.os.Bundle;

public interface IPrinterCapabilities {

	public Bundle getPrinterCapabilities();
	public Uri getSecurePrinterURI();
	public Uri getSuppliesURI();

}
