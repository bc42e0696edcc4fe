/*
 * Stands in for the platform PdfDocument under Robolectric by drawing each page into a bitmap and
 * storing it in PDFBox as an image page. startPage makes a white bitmap the size of the page and
 * returns a Page whose canvas draws into it. finishPage copies that bitmap's pixels into one
 * PDFBox document that lives as long as the shadow, one full-page image per page. writeTo saves
 * that document and close releases it. Only one bitmap is held, so calls must pair startPage with
 * finishPage, one page at a time.
 */
package org.calnolin.printlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform PDF writer for the tests: Robolectric has no native PDF library, so each page is
 * drawn on the host's canvas (a bitmap of the page's size in points) and PDFBox writes it as an
 * image page of that size.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Collects every finished page in order until writeTo saves them or close releases them.
     */
    private final PDDocument document = new PDDocument();
    /**
     * The page being drawn. startPage sets it and finishPage clears it, so finishPage needs a
     * startPage before it.
     */
    private Bitmap pageBitmap;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // One pixel per point: a 612 by 792 point page gives a 612 by 792 pixel bitmap.
        pageBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // The image made in finishPage drops alpha, so pixels left transparent would come out
        // black rather than white.
        pageBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(pageBitmap);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        // After the clip and translate, drawing at (0, 0) lands at the content rectangle's
        // top-left corner, and nothing outside that rectangle shows.
        canvas.translate(content.left, content.top);
        // Page has no public constructor, so reflection builds one around this canvas and page
        // info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        int width = pageBitmap.getWidth();
        int height = pageBitmap.getHeight();
        // One int per pixel, so a 612 by 792 page needs 484,704 of them.
        int[] pixels = new int[width * height];
        pageBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The ARGB values go into an RGB image, which keeps only their colour.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        // The PDF page has the same size in points as the bitmap has in pixels, so the image drawn
        // at the origin fills it exactly.
        PDPage pdfPage = new PDPage(new PDRectangle(width, height));
        document.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
        } catch (IOException e) {
            // finishPage declares no checked exception, so PDFBox's IOException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        pageBitmap = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
