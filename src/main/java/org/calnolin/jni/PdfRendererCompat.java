/*
 * Chooses a PDF renderer for a file descriptor and optional password, and returns it as a
 * PdfRendererAdapter so callers get one API whichever platform class backs it.
 */
package org.calnolin.jni;

import android.graphics.pdf.LoadParams;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ext.SdkExtensions;
import android.text.TextUtils;

import java.io.IOException;

public final class PdfRendererCompat {

    private PdfRendererCompat() {}

    public static PdfRendererAdapter getRenderer(
            ParcelFileDescriptor fileDescriptor,
            String password
    ) throws IOException {
        // A null or empty password skips LoadParams and uses the plain constructor.
        if (TextUtils.isEmpty(password)) {
            return new PdfRendererWrapper(fileDescriptor);
        }
        // From Android 15 the main PdfRenderer accepts a password through LoadParams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            LoadParams loadParams = new LoadParams.Builder().setPassword(password).build();
            return new PdfRendererWrapper(fileDescriptor,loadParams);
        }
        // Older releases get password support through the S SDK extension
        if (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 13) {
            LoadParams loadParams = new LoadParams.Builder().setPassword(password).build();
            return new PdfRendererPrevWrapper(fileDescriptor,loadParams);
        }
        // A password on a release with neither path yields null, so callers must check the result.
        return null;
    }
}
