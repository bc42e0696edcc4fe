/*
 * Narrows a PDF renderer to the calls PdfRender makes; pages are opened by 0-based index. close is
 * redeclared without a checked exception, so try-with-resources needs no catch.
 */
package org.calnolin.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * The calls PdfRender makes on a PDF renderer, whichever platform renderer stands behind them.
 */
public interface PdfRendererAdapter extends AutoCloseable {
    @Override
    void close();

    int getPageCount();

    Page openPage(int index);

    void write(ParcelFileDescriptor output, boolean keepPartitions) throws IOException;

    interface Page extends AutoCloseable {
        @Override
        void close();

        int getHeight();

        int getIndex();

        int getWidth();

        void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode);
    }
}
