/*
 * Stands in for the platform PdfRenderer under Robolectric by reading and drawing the PDF with
 * PDFBox. The constructor reads the whole descriptor into memory, closes it, and parses the bytes
 * once. openPage returns a Page whose shadow shares that parsed document and records the page
 * index. Each page's size and rendering come from that page's media box. Closing the renderer
 * closes the shared document, so every page must be used before that.
 */
package org.calnolin.printlibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The platform PDF renderer for the tests: Robolectric has no native PDF library, so PDFBox reads
 * and draws the document. Like the platform, a document that needs a password throws
 * SecurityException and a file that is no PDF throws IOException.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Parsed once in the constructor and shared with every page that openPage hands out.
     */
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] bytes;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            bytes = in.readAllBytes();
        }
        // The descriptor is closed as soon as its bytes are read, so the caller cannot use it
        // again. The document is kept in memory from here on.
        input.close();
        try {
            document = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            throw new SecurityException(e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // newInstanceOf makes a Page without running its constructor. Its state lives only in the
        // shadow fields set next.
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Package-private so openPage can fill these in. A page is valid only while the renderer's
         * document is open.
         */
        PDDocument document;
        int index;

        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // The media box is in points and may be fractional: 612.0 gives 612 and 595.28 gives
            // 595.
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The scale is taken from the destination's width and applied to both axes. A
            // 1224-pixel-wide bitmap for a 612-point page gives 2.0, so the page's aspect ratio is
            // kept.
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image;
            try {
                // ARGB keeps transparency, so areas the page leaves unpainted stay transparent in
                // the bitmap.
                image = new PDFRenderer(document).renderImage(index, scale, ImageType.ARGB);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Rounding can make the rendered image a pixel larger or smaller than the bitmap, so
            // only the overlap is copied, starting at the top-left corner. This avoids reading or
            // writing out of bounds.
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * Closing a page leaves the shared document open; only the renderer's close releases it.
         */
        @Implementation
        protected void close() {
        }
    }
}
