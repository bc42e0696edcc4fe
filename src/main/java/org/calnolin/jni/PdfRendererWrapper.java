/*
 * Adapts the platform PdfRenderer to PdfRendererAdapter, forwarding each call to one wrapped
 * renderer. PageImpl wraps the pages it opens in the same way. Instances are built through one of
 * two constructors, with or without LoadParams.
 */
package org.calnolin.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class PdfRendererWrapper implements PdfRendererAdapter {

    private final PdfRenderer mRenderer;


    /**
     * PdfRendererCompat uses this form whenever the password is null or empty.
     */
    public PdfRendererWrapper(ParcelFileDescriptor input) throws IOException {
        mRenderer = new PdfRenderer(input);
    }

    /**
     * PdfRendererCompat uses this password-bearing form only on Android 15 and later.
     */
    public PdfRendererWrapper(ParcelFileDescriptor input, LoadParams params) throws IOException {
        mRenderer = new PdfRenderer(input, params);
    }

    @Override
    public void close() {
        mRenderer.close();
    }

    @Override
    public int getPageCount() {
        return mRenderer.getPageCount();
    }

    @Override
    public Page openPage(int index) {
        // Each call wraps a new page object, and range errors for the index come from PdfRenderer.
        return new PageImpl(mRenderer.openPage(index));
    }

    @Override
    public void write(ParcelFileDescriptor output, boolean keepPartitions) throws IOException{
        mRenderer.write(output,keepPartitions);
    }

    public static final class PageImpl implements Page {

        private final PdfRenderer.Page mPage;

        private PageImpl(PdfRenderer.Page page) {
            this.mPage = page;
        }

        @Override
        public void close() {
            mPage.close();
        }

        @Override
        public int getHeight() {
            return mPage.getHeight();
        }

        @Override
        public int getIndex() {
            return mPage.getIndex();
        }

        @Override
        public int getWidth() {
            return mPage.getWidth();
        }

        @Override
        public void render(
                Bitmap destination,
                Rect destClip,
                Matrix transform,
                int renderMode
        ) {
            // PdfRenderer takes the render mode as a plain int. Unlike the PreV wrapper, this
            // wrapper builds no RenderParams and passes the mode straight through.
            mPage.render(destination, destClip, transform, renderMode);
        }
    }
}
