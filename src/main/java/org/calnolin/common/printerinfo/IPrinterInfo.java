/*
 * Describes a printer's network address as a Uri with its scheme, port and IPP resource path,
 * along with its capabilities, default job parameters and an error result string.
 */
package org.calnolin.common.printerinfo;

import android.net.Uri;

import org.calnolin.common.IDefaultJobParams;
import org.calnolin.common.IPrinterCapabilities;

public interface IPrinterInfo {
	
	public Uri getUri();

	public String getURIScheme();

	public int getPortNum();

	public String getIPPResource();

	public IPrinterCapabilities getPrinterCaps();

	public IDefaultJobParams getDefaultJobParams();

	public String getErrorResult();

}
