/*
 * Holds the outcome of a printer lookup: either an error result alone, or the printer's URI with
 * its capabilities and job parameters.
 */
package org.calnolin.common;

import android.net.Uri;

import org.calnolin.jni.WprintJobParams;
import org.calnolin.jni.WprintPrinterCapabilities;

public class PrinterInfo {
    private final Uri mUri;
    /**
     * Returned by getPrinterCaps as a PrinterCapabilities, so this type must implement that
     * interface.
     */
    private final WprintPrinterCapabilities mCaps;
    private final WprintJobParams mJobParams;
    private final String mErrorResult;

    /**
     * A failed lookup: only the error result is set.
     */
    public PrinterInfo(String errorResult) {
        this(null, null, null, errorResult);
    }

    public PrinterInfo(Uri uri,
                       WprintPrinterCapabilities printerCaps,
                       WprintJobParams jobParams,
                       String errorResult) {
        mUri = uri;
        mCaps = printerCaps;
        mJobParams = jobParams;
        mErrorResult = errorResult;
    }

    public String getErrorResult() {
        return mErrorResult;
    }

    /**
     * Needs a non-null URI: on an error-only instance mUri is null, so this, getPortNum and
     * getUriScheme throw NullPointerException.
     */
    public String getIppResource() {
        return mUri.getPath();
    }

    public WprintJobParams getJobParams() {
        return mJobParams;
    }

    /**
     * Uri.getPort returns -1 when the URI has no explicit port.
     */
    public int getPortNum() {
        return mUri.getPort();
    }

    public PrinterCapabilities getPrinterCaps() {
        return mCaps;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getUriScheme() {
        return mUri.getScheme();
    }
}
