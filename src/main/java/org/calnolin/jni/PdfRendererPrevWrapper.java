/*
 * Adapts PdfRendererPreV, the renderer reached through the S SDK extension, to PdfRendererAdapter
 * by forwarding each call to one wrapped instance. PageImpl does the same for the pages it opens.
 * A PageImpl can only come from openPage, because its constructor is private. Close calls are
 * passed straight through, so the caller remains responsible for closing pages and the renderer.
 */
package org.calnolin.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRendererPreV;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class PdfRendererPrevWrapper implements PdfRendererAdapter {

    private final PdfRendererPreV mRenderer;

    /**
     * The LoadParams carries the password, and any IOException from opening the document reaches
     * the caller.
     */
    public PdfRendererPrevWrapper(ParcelFileDescriptor input, LoadParams params) throws IOException {
        mRenderer = new PdfRendererPreV(input, params);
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
        // Each call wraps a fresh page object. The index is not checked here, so range errors come
        // from PdfRendererPreV.
        return new PageImpl(mRenderer.openPage(index));
    }

    @Override
    public void write(ParcelFileDescriptor output, boolean keepPartitions) throws IOException{
        // Writes the loaded document to output, with keepPartitions passed through unchanged.
        mRenderer.write(output,keepPartitions);
    }

    public static final class PageImpl implements Page {

        private final PdfRendererPreV.Page mPage;

        private PageImpl(PdfRendererPreV.Page page) {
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
            // PdfRendererPreV takes its render options as RenderParams instead of a bare int. The
            // shared interface's mode is therefore packed into a builder with no other options
            // set. For example, a mode of 1 becomes RenderParams built with mode 1.
            RenderParams renderParams = new RenderParams
                    .Builder(renderMode)
                    .build();
            mPage.render(destination, destClip, transform, renderParams);
        }
    }
}
