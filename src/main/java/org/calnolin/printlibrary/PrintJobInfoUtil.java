/*
 * Returns null for a null job. For any other job it writes the job into a pooled Parcel, logs a
 * warning with the SDK level, recycles the parcel and returns null.
 */
package org.calnolin.printlibrary;

import android.os.Build;
import android.os.Parcel;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;

import timber.log.Timber;

public final class PrintJobInfoUtil {

    public static PrintDocumentInfo extractPrintDocumentInfo(final PrintJobInfo printJobInfo) {
        if (printJobInfo == null) {
            return null;
        }

        final Parcel parcel = Parcel.obtain();
        final PrintDocumentInfo printDocumentInfo = null;
        printJobInfo.writeToParcel(parcel, 0);

        try {
            final String format = "decodePrintJobInfo() not valid for this version of OS (%d)";
            final int sdkInt = Build.VERSION.SDK_INT;
            Timber.w(format, sdkInt);
        } catch (Exception e) {
            Timber.w(e, "Failed to obtain PrintDocumentInfo");
        } finally {
            // Recycling in finally returns the parcel to the pool even when logging throws.
            parcel.recycle();
        }

        return printDocumentInfo;
    }
}
