/*
 * Extends Robolectric's ShadowWebView so that createPrintDocumentAdapter returns a working
 * adapter. loadUrl and loadDataWithBaseURL record which kind of load came last, and text() uses
 * that to pick the source. The adapter's onLayout converts the media size to points, extracts and
 * wraps the text into pages, and reports the page count. onWrite draws those same pages with
 * PDFBox. onWrite reads pageSize and pages set by onLayout, so a layout must come first. A later
 * layout with another media size recomputes both.
 */
package org.calnolin.printlibrary;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web engine's print adapter for the tests: Robolectric's WebView (whose loading this keeps)
 * has no web engine and gives no adapter. This one lays out the text of what the WebView loaded
 * last (the markup given to loadDataWithBaseURL, or the page loadUrl names, fetched over HTTP)
 * with its markup removed and entities decoded, in lines of Helvetica wrapped at word breaks on
 * pages of the requested media size; lines that do not fit a page go on to the next. PDFBox
 * writes every page to the destination.
 */
@Implements(WebView.class)
public class ShadowWebViewPrint extends ShadowWebView {
    /**
     * One of the standard fonts, so nothing is embedded; showText accepts only characters that the
     * font's encoding can show.
     */
    private static final PDFont FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    /**
     * All sizes are in points (72 per inch), so the 36-point margin is half an inch on every side.
     */
    private static final float FONT_SIZE = 12;
    private static final float LEADING = 14;
    private static final float MARGIN = 36;

    /**
     * Starts false, so before any loadUrl the text comes from the loadDataWithBaseURL record.
     */
    private boolean pageLoadedLast;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The superclass records the URL that getLastLoadedUrl later returns to text().
        super.loadUrl(url, additionalHttpHeaders);
        pageLoadedLast = true;
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        // The superclass keeps the data that getLastLoadDataWithBaseURL later returns to text().
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        pageLoadedLast = false;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter() {
        return new PrintDocumentAdapter() {
            // Both set by onLayout and read by onWrite.
            private PDRectangle pageSize;
            private List<List<String>> pages;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                PrintAttributes.MediaSize media = newAttributes.getMediaSize();
                // Mils are thousandths of an inch: US Letter's 8500 by 11000 mils gives 612 by 792
                // points, and A4's 8268 mils wide gives about 595.3.
                pageSize = new PDRectangle(media.getWidthMils() * 72 / 1000f, media.getHeightMils() * 72 / 1000f);
                try {
                    // Every layout calls text() again, so a page loaded by URL is fetched anew
                    // each time.
                    pages = layOut(text());
                } catch (IOException e) {
                    // On a failed fetch, pages keeps whatever an earlier layout left in it.
                    callback.onLayoutFailed(e.toString());
                    return;
                }
                // True always reports the layout as changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("web page")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages.size()).build(), true);
            }

            /** The text's lines, wrapped to the width between the margins, in pages. */
            private List<List<String>> layOut(String text) throws IOException {
                // Letter gives 612 minus 72, or 540 points per line.
                float width = pageSize.getWidth() - 2 * MARGIN;
                List<String> lines = new ArrayList<>();
                // Each newline starts a new line, and an empty paragraph gives an empty line.
                // split drops trailing empty strings, so trailing newlines add no lines.
                for (String paragraph : text.split("\n")) {
                    StringBuilder line = new StringBuilder();
                    for (String word : paragraph.split(" ")) {
                        // A glyph width in thousandths of the font size, divided by 1000 and
                        // multiplied by 12, gives points. A break happens only when the line
                        // already has text, so a word wider than the whole line stays alone on its
                        // line and runs past the margin.
                        if (line.length() > 0
                                && FONT.getStringWidth(line + " " + word) / 1000 * FONT_SIZE > width) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(line.length() > 0 ? " " : "").append(word);
                    }
                    lines.add(line.toString());
                }
                // Letter gives (792 minus 72) divided by 14, or 51.43, truncated to 51 lines.
                int linesPerPage = (int) ((pageSize.getHeight() - 2 * MARGIN) / LEADING);
                List<List<String>> laidOut = new ArrayList<>();
                // The first pass always runs, so even empty text yields one page. With 120 lines
                // and 51 per page, pages hold 51, 51 and 18 lines, each a view of the lines list.
                for (int first = 0; first == 0 || first < lines.size(); first += linesPerPage) {
                    laidOut.add(lines.subList(first, Math.min(first + linesPerPage, lines.size())));
                }
                return laidOut;
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                try (PDDocument document = new PDDocument()) {
                    for (List<String> lines : pages) {
                        PDPage page = new PDPage(pageSize);
                        document.addPage(page);
                        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                            content.beginText();
                            content.setFont(FONT, FONT_SIZE);
                            content.setLeading(LEADING);
                            // The first baseline sits one font size below the top margin, so the
                            // tallest glyphs reach about the margin: on Letter, 792 minus 36 minus
                            // 12 gives 744.
                            content.newLineAtOffset(MARGIN, pageSize.getHeight() - MARGIN - FONT_SIZE);
                            for (String line : lines) {
                                content.showText(line);
                                // newLine moves down by the 14-point leading set above.
                                content.newLine();
                            }
                            content.endText();
                        }
                    }
                    // PDFBox closes the stream it saves to; the destination stays the caller's.
                    document.save(pdf);
                    // The bytes are copied only after the save succeeds, so a failed save writes
                    // nothing to the destination.
                    new FileOutputStream(destination.getFileDescriptor()).write(pdf.toByteArray());
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                // Reports pages 0 through n minus 1, so three pages give the range 0 to 2.
                callback.onWriteFinished(new PageRange[] {new PageRange(0, pages.size() - 1)});
            }
        };
    }

    /** The text of the loaded markup or page; its head, scripts and styles show nothing. */
    private String text() throws IOException {
        String html;
        if (pageLoadedLast) {
            // The page is fetched with java.net.URL and always decoded as UTF-8, whatever charset
            // it declares.
            try (InputStream in = new URL(getLastLoadedUrl()).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            html = getLastLoadDataWithBaseURL().data;
        }
        // (?is) ignores case and lets the dot cross newlines. The lazy match stops at the first
        // closing tag with the same name (\1), so a script block and its contents go. \b keeps
        // header from matching head.
        html = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "");
        // Legacy mode separates block elements with blank lines, which layOut turns into empty
        // lines.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
