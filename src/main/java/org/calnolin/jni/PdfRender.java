package org.calnolin.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

/**
 * Reads PDF files for the print path: page counts, page sizes and page bitmaps. It renders in
 * this process through the platform renderer (PdfRendererCompat), so there is no service to wait
 * for: whenBound runs its task at once. Page numbers are 1-based.
 */
public class PdfRender {
    private PdfRendererAdapter renderer;

    public PdfRender(Context context) {
    }

    /**
     * Runs the task once the renderer is ready.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void whenBound(CoroutinesAsyncTask task) {
        task.execute();
    }

    public void unBindService() {
        closeDocument();
    }

    public void init() {
    }

    public void deinit() {
        closeDocument();
    }

    private static PdfRendererAdapter open(String filename) throws IOException {
        ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            PdfRendererAdapter adapter = PdfRendererCompat.getRenderer(descriptor, null);
            if (adapter == null) {
                throw new IOException("No renderer for " + filename);
            }
            return adapter;
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
    }

    /**
     * The number of pages; 0 for a file that is no readable PDF, -1 for one that needs a password.
     */
    public int getPageCountFromFilename(String filename) {
        try (PdfRendererAdapter adapter = open(filename)) {
            return adapter.getPageCount();
        } catch (SecurityException e) {
            return -1;
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Cannot read %s", filename);
            return 0;
        }
    }

    public SizeD getPageAttributesFromFilename(String filename, int page) {
        try (PdfRendererAdapter adapter = open(filename)) {
            return pageSize(adapter, page);
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Cannot read %s", filename);
            return null;
        }
    }

    private static SizeD pageSize(PdfRendererAdapter adapter, int page) {
        if (page < 1 || page > adapter.getPageCount()) {
            return null;
        }
        try (PdfRendererAdapter.Page pdfPage = adapter.openPage(page - 1)) {
            return new SizeD(pdfPage.getWidth(), pdfPage.getHeight());
        }
    }

    /**
     * Opens a document for getPageSize and renderPage; its page count, 0 when it cannot be read.
     */
    public synchronized int openDocument(String filename) {
        closeDocument();
        try {
            renderer = open(filename);
            return renderer.getPageCount();
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Cannot open %s", filename);
            return 0;
        }
    }

    public synchronized SizeD getPageSize(int page) {
        return renderer == null ? null : pageSize(renderer, page);
    }

    /**
     * The page drawn on white into a width x height bitmap, or null.
     */
    public synchronized Bitmap renderPage(int page, int width, int height) {
        if (renderer == null || page < 1 || page > renderer.getPageCount() || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (PdfRendererAdapter.Page pdfPage = renderer.openPage(page - 1)) {
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        }
        return bitmap;
    }

    public synchronized void closeDocument() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }
}
