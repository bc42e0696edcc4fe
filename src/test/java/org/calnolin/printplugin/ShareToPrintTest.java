/*
 * Drives ShareToPrintActivity in Robolectric with the ACTION_SEND and ACTION_VIEW intents another
 * app would send, then checks what reaches the print framework. Each print() call becomes a
 * ShadowPrintManager.Job, which the tests lay out for A4, write to a temporary file and finish as
 * a spooler would, inspecting the result with PDFBox. setUp clears the static job list, records
 * which share screens start disabled, accepts the EULA and starts the print service; tearDown
 * destroys every activity built and stops the host. Helpers build PDFs, PNGs and loopback HTTP
 * servers, and awaitJob polls until the expected number of jobs exists.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.calnolin.printlibrary.FilePassThrough;
import org.calnolin.printlibrary.PageRangeUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Share-to-print as another app's ACTION_SEND / ACTION_VIEW intent starts it; the tests play the
 * print framework's part (ShadowPrintManager) and, for web pages, the web engine's.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToPrintTest {
    /** What the print dialog hands the adapter for a printer that offers A4 (its own labels). */
    static final PrintAttributes A4 = new PrintAttributes.Builder()
            .setMediaSize(new PrintAttributes.MediaSize("ISO_A4", "A4", 8268, 11693))
            .setResolution(new PrintAttributes.Resolution("r300", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build();

    /**
     * JUnit gives each test a fresh folder; newFile with a name fails if that file already exists,
     * so a named file is created at most once per test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * One host per test; its application and app fields give the tests the package manager,
     * strings and settings such as EULA acceptance.
     */
    private final AppHost host = new AppHost();
    /**
     * Every activity built by launch is kept, including one that finished in onCreate and was
     * never started, so tearDown can destroy each of them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The share screens CalnolinApplication disabled at start. Read before any screen runs:
     * Robolectric forgets the setting once an activity of the class has been built.
     */
    private final List<String> disabled = new ArrayList<>();

    @Before
    public void setUp() {
        // The list is static and nothing resets it between tests, so without this awaitJob(1)
        // could return a job left by an earlier test.
        ShadowPrintManager.jobs.clear();
        PackageManager packageManager = host.application.getPackageManager();
        // Both share screens are checked: ShareToPrintActivity and the without-Office screen,
        // whose name is built from the package name.
        for (String name : new String[] {ShareToPrintActivity.class.getName(),
                host.application.getPackageName() + ".ShareToPrintWithoutOfficeActivity"}) {
            // Only an explicit DISABLED state counts; a default or enabled state leaves the screen
            // among the targets.
            if (packageManager.getComponentEnabledSetting(new ComponentName(host.application, name))
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                disabled.add(name);
            }
        }
        // Accepting first lets most tests skip the EULA screen; eulaComesFirst turns acceptance
        // off again.
        host.acceptEula();
        // Android creates the print service when the screen binds it (for the orientation default).
        host.startPrintService();
    }

    @After
    public void tearDown() {
        // The Office tests set a Play services status; resetting it keeps the next test on the
        // default.
        ShadowGoogleApiAvailability.reset();
        for (ActivityController<?> controller : controllers) {
            // Destroys in build order, so each screen runs its teardown before the host stops.
            controller.destroy();
        }
        host.stop();
    }

    static Intent send(String type, Uri stream) {
        // A file share as other apps send it: a MIME type plus the content URI in EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    static Intent sendText(String text) {
        // Shared text, including links, arrives in EXTRA_TEXT under text/plain.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** The app's enabled screens that take the intent. */
    private List<String> targets(Intent intent) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : host.application.getPackageManager().queryIntentActivities(intent, 0)) {
            // Results are filtered against the names recorded in setUp, so a screen disabled at
            // start never counts as a target.
            if (!disabled.contains(info.activityInfo.name)) {
                names.add(info.activityInfo.name);
            }
        }
        return names;
    }

    /** Starts the screen that Android picks for another app's intent. */
    private ShareToPrintActivity share(Intent intent) {
        List<String> targets = targets(intent);
        // Exactly one target must remain; for example a PDF without Play services resolves only to
        // the without-Office screen.
        assertEquals("share targets for " + intent, 1, targets.size());
        // Naming the chosen target makes the intent explicit as Android's resolved one would be;
        // launch builds a ShareToPrintActivity either way.
        intent.setClassName(host.application, targets.get(0));
        return launch(intent);
    }

    /**
     * Starts the screen with the intent. One that names no screen goes to ShareToPrintActivity by
     * name: the Office types reach it only on a device with Play services, where
     * CalnolinApplication enables it at start.
     */
    private ShareToPrintActivity launch(Intent intent) {
        ActivityController<ShareToPrintActivity> controller =
                Robolectric.buildActivity(ShareToPrintActivity.class, intent);
        controllers.add(controller);
        // Like Android, an activity that finishes in onCreate is not started.
        if (!controller.create().get().isFinishing()) {
            // The full lifecycle through visible() lets views report isShown, which the link test
            // relies on.
            controller.start().postCreate(null).resume().visible();
        }
        // Returned even when finishing, so callers can check isFinishing, the toast and mWorkFile.
        return controller.get();
    }

    /** What the web engine does once a WebView has loaded what it was given. */
    static void loaded(WebView webView) {
        // Text is loaded as data rather than from a URL, so the finished page is reported as
        // about:blank; only onPageFinished is called.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }

    static ShadowPrintManager.Job awaitJob(int count) throws InterruptedException {
        // Polls until at least count jobs exist; count is one-based, so awaitJob(2) returns
        // jobs.get(1), the second print() call.
        AppHost.await("print job " + count, 60000, () -> ShadowPrintManager.jobs.size() >= count);
        return ShadowPrintManager.jobs.get(count - 1);
    }

    private static void awaitError(Activity activity, String message) throws InterruptedException {
        // The toast is read only after the screen is finishing, so the error path must show it
        // before or while finishing.
        AppHost.await("error " + message, 20000, activity::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** The share ends as one bitmap page, landscape for a wide picture, and the screen closes. */
    private void assertWidePicturePrinted(Activity activity, String name) throws Exception {
        // A single job: the picture is printed once.
        ShadowPrintManager.Job job = awaitJob(1);
        assertEquals(name, job.name);
        // These are the attributes handed to print(), before any layout; both the 300 by 200 PNG
        // and the 60 by 40 TIFF are wider than tall.
        assertFalse("a wide picture prints landscape", job.attributes.getMediaSize().isPortrait());
        // The A4 attributes are portrait, 8268 by 11693, yet the adapter still reports one page.
        assertEquals(1, job.layout(A4).getPageCount());
        File out = temp.newFile("spooled.pdf");
        job.write(out);
        try (PDDocument spooled = Loader.loadPDF(out)) {
            assertEquals(1, spooled.getNumberOfPages());
            // The black picture stands in the middle of the white page.
            BufferedImage drawn = new PDFRenderer(spooled).renderImage(0);
            // The mask drops alpha, so 0 means black; the images from png() and the TIFF keep
            // their zero pixels and so are black.
            assertEquals(0, drawn.getRGB(drawn.getWidth() / 2, drawn.getHeight() / 2) & 0xffffff);
        }
        job.finish();
        // finish() ran onFinish and idled the main looper, so the screen has closed by now.
        assertTrue(activity.isFinishing());
    }

    /** The text of the PDF the job spools for A4 into the file. */
    static String spooledText(ShadowPrintManager.Job job, File out) throws Exception {
        // Layout comes before write as with the spooler, and its first call also runs onStart.
        job.layout(A4);
        job.write(out);
        try (PDDocument spooled = Loader.loadPDF(out)) {
            // Trimming removes the line ends the stripper adds around the page text.
            return new PDFTextStripper().getText(spooled).trim();
        }
    }

    /** A started HTTP server on this machine's loopback that answers path with content. */
    private static HttpServer serve(String path, byte[] content) throws IOException {
        // Port 0 lets the system choose a free port, read back from getAddress(); a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            // The content length is sent up front, so the response body must be exactly
            // content.length bytes.
            exchange.sendResponseHeaders(200, content.length);
            // Closing the body ends the exchange.
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        });
        server.start();
        return server;
    }

    /**
     * With no pages the document is empty, which the reading-error test needs; a password becomes
     * the user password, so opening needs it.
     */
    static byte[] pdf(String password, PDRectangle... pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (PDRectangle page : pages) {
                document.addPage(new PDPage(page));
            }
            if (password != null) {
                // Encryption takes effect when the document is saved below.
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * A new TYPE_INT_RGB image keeps its zero pixels, so the PNG is all black; width greater than
     * height makes it landscape.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private String string(int id) {
        // Resolved from the app's resources, so assertions follow its own strings.
        return host.application.getString(id);
    }

    @Test
    public void sharedPdfPrintsItsPages() throws Exception {
        // Three A4 pages, so layout must report 3.
        byte[] document = pdf(null, PDRectangle.A4, PDRectangle.A4, PDRectangle.A4);
        ShareToPrintActivity activity = share(send("application/pdf", host.offerDocument("report.pdf", document)));

        ShadowPrintManager.Job job = awaitJob(1);
        assertEquals("report.pdf", job.name);
        PrintDocumentInfo info = job.layout(A4);
        assertEquals(3, info.getPageCount());
        File out = temp.newFile("spooled.pdf");
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, job.write(out));
        // The spooled file matches the shared bytes exactly: the PDF passes through unchanged.
        assertArrayEquals(document, Files.readAllBytes(out.toPath()));
        job.finish();
        assertTrue(activity.isFinishing());
        // The working copy is deleted once the job is finished.
        assertFalse(activity.mWorkFile.exists());

        // The next share starts from the attributes the first job ended with.
        ShareToPrintActivity second = share(new Intent(Intent.ACTION_VIEW).setDataAndType(
                host.offerDocument("plan.pdf", pdf(null, new PDRectangle(842, 595))), "application/pdf"));
        // The shared page is 842 by 595 points, landscape, yet the job still starts from the
        // ISO_A4 size the first job was laid out with.
        ShadowPrintManager.Job next = awaitJob(2);
        assertEquals("plan.pdf", next.name);
        assertEquals("ISO_A4", next.attributes.getMediaSize().getId());
        assertEquals(1, next.layout(A4).getPageCount());
    }

    @Test
    public void pdfWithoutPagesOrWithPasswordGivesTheReadingError() throws Exception {
        String readingError = string(R.string.calnolin_document_reading_error);
        // A zero-page PDF and a password-protected one both give the same message.
        awaitError(share(send("application/pdf", host.offerDocument("empty.pdf", pdf(null)))), readingError);
        awaitError(share(send("application/pdf", host.offerDocument("locked.pdf", pdf("secret", PDRectangle.A4)))),
                readingError);
        // Neither refused document reached print().
        assertTrue(ShadowPrintManager.jobs.isEmpty());
    }

    @Test
    public void sharedImagePrintsAsABitmap() throws Exception {
        ShareToPrintActivity activity = share(send("image/png", host.offerDocument("photo.png", png(300, 200))));

        assertWidePicturePrinted(activity, "photo.png");
    }

    @Test
    public void sharedTextPrintsThroughAWebView() throws Exception {
        ShareToPrintActivity activity = share(sendText("Dear printer,\n<b>bold</b> & more"));
        // The text prints once the WebView has loaded it.
        AppHost.idle();
        // Until the WebView reports the page loaded, nothing is printed.
        assertTrue(ShadowPrintManager.jobs.isEmpty());
        loaded(activity.mWebView);

        ShadowPrintManager.Job job = awaitJob(1);
        assertEquals(string(R.string.calnolin_text_document), job.name);
        // Line breaks become br tags and markup characters are escaped, so the shared text prints
        // literally instead of as HTML.
        assertEquals("Dear printer,<br />&lt;b&gt;bold&lt;/b&gt; &amp; more<br />",
                shadowOf(activity.mWebView).getLastLoadDataWithBaseURL().data);
        // The spooled PDF shows the original text, tags and ampersand included.
        assertEquals("Dear printer,\n<b>bold</b> & more", spooledText(job, temp.newFile()));

        // A text file: its charset is found from its first bytes.
        ShareToPrintActivity file = share(send("text/plain",
                host.offerDocument("notes.txt", "Grüße\r\nZeile 2".getBytes(StandardCharsets.UTF_8))));
        loaded(file.mWebView);
        ShadowPrintManager.Job fileJob = awaitJob(2);
        assertEquals("notes.txt", fileJob.name);
        // Characters outside ASCII become numeric references, and the CR LF pair becomes a single
        // break.
        assertEquals("Gr&#252;&#223;e<br />Zeile 2<br />",
                shadowOf(file.mWebView).getLastLoadDataWithBaseURL().data);
        // The PDF shows the umlaut and sharp s again, with one line break.
        assertEquals("Grüße\nZeile 2", spooledText(fileJob, temp.newFile()));
    }

    @Test
    public void sharedLinkOpensThePageWhichPrintsOnTap() throws Exception {
        byte[] page = "<html><head><title>News</title></head><body><h1>Today</h1><p>All is well.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = serve("/news/today", page);
        try {
            // The job is later named after this numeric host.
            String address = InetAddress.getLoopbackAddress().getHostAddress();
            String url = "http://" + address + ":" + server.getAddress().getPort() + "/news/today";
            ShareToPrintActivity activity = share(sendText("Look at " + url + " please"));
            WebView webView = activity.mWebView;
            // The link is picked out of the text around it and loaded in the WebView.
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            // The print button stays hidden while the page has not finished loading.
            assertFalse(activity.mPdfButton.isShown());

            // The web engine loads the page.
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
            // Once the page has finished, the button appears.
            assertTrue(activity.mPdfButton.isShown());
            activity.mPdfButton.performClick();

            ShadowPrintManager.Job job = awaitJob(1);
            // A web page's job carries the link's host as its name.
            assertEquals(address, job.name);
            // Heading and paragraph text reach the PDF, one per line.
            assertEquals("Today\nAll is well.", spooledText(job, temp.newFile()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void intentLinksOpenTheirFallbackOrTheExpandedLink() throws Exception {
        // The server is created before the handler so base can include its port in the redirect.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
        server.createContext("/s/abc", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/article");
            // A 302 with length -1 sends no body, only the Location header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            ShareToPrintActivity activity = share(sendText(base + "/s/abc"));
            WebView webView = activity.mWebView;
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // The page sends the web view to an app link that names a web fallback.
            assertTrue(client.shouldOverrideUrlLoading(webView,
                    "intent://article#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fm.example.com%2Farticle;end"));
            // Returning true means the client handled the link itself; the fallback is
            // percent-decoded and loaded instead.
            assertEquals("https://m.example.com/article", shadowOf(webView).getLastLoadedUrl());

            // Without a fallback the shared link is expanded to where it redirects.
            assertTrue(client.shouldOverrideUrlLoading(webView, "intent://article#Intent;scheme=https;end"));
            // Without a fallback, the shared /s/abc link is fetched and its 302 target /article
            // loaded; this happens asynchronously, hence the wait.
            AppHost.await("expanded link", 20000,
                    () -> (base + "/article").equals(shadowOf(webView).getLastLoadedUrl()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharedPdfLinkIsDownloadedThenPrinted() throws Exception {
        // Two Letter pages served under a path ending in manual.pdf.
        byte[] document = pdf(null, PDRectangle.LETTER, PDRectangle.LETTER);
        HttpServer server = serve("/files/manual.pdf", document);
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/files/manual.pdf";
            share(sendText(url));

            ShadowPrintManager.Job job = awaitJob(1);
            // The download is named after the last segment of the link's path.
            assertEquals("manual.pdf", job.name);
            // Letter pages still lay out as two pages for A4.
            assertEquals(2, job.layout(A4).getPageCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void officeDocumentIsRenderedToPdfAndPassedThrough() throws Exception {
        // Play services are reported available so the Office path applies; tearDown resets the
        // status.
        ShadowGoogleApiAvailability.setStatus(0);
        host.bindDirectOfficeService();
        File docx = temp.newFile("letter.docx");
        DirectOfficeServiceTest.writeDocx(docx, "Dear printer");
        ShareToPrintActivity activity = launch(send(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                host.offerDocument("letter.docx", Files.readAllBytes(docx.toPath()))));
        // Kept before the job runs: the pass-through check below compares against this file.
        File original = activity.mWorkFile;

        ShadowPrintManager.Job job = awaitJob(1);
        assertEquals("letter.docx", job.name);
        // Only at least one page is required, since the page count comes from the Office
        // rendering.
        assertTrue(job.layout(A4).getPageCount() >= 1);
        File out = temp.newFile("spooled.pdf");
        job.write(out);
        // ISO-8859-1 maps each byte to one character, so the PDF header can be checked on raw
        // bytes.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").startsWith("%PDF-"));

        // The print service gets the original document by the pass-through broadcast.
        AppHost.idle();
        // The pass-through carries the original docx, the job's id and the all-pages range as a
        // string.
        assertTrue(FilePassThrough.getFilePassThroughAccess());
        assertEquals(original.getAbsolutePath(), FilePassThrough.getFileUri().getPath());
        assertEquals(job.id.toString(), FilePassThrough.getFileJobId());
        assertEquals(PageRangeUtil.pageRangesToString(new PageRange[] {PageRange.ALL_PAGES}),
                FilePassThrough.getFilePageRange());
        job.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tiffIsRenderedToPngAndPrintedAsABitmap() throws Exception {
        ShadowGoogleApiAvailability.setStatus(0);
        host.bindDirectOfficeService();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // A 60 by 40 TIFF, so wider than tall.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "tiff", tiff);
        ShareToPrintActivity activity = launch(send("image/tiff", host.offerDocument("scan.tif", tiff.toByteArray())));

        assertWidePicturePrinted(activity, "scan.tif");
    }

    @Test
    public void withoutPlayServicesOfficeDocumentsAreNotTaken() throws Exception {
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        // Two bytes suffice: only the declared type matters here.
        Uri document = host.offerDocument("letter.docx", new byte[] {'P', 'K'});
        // CalnolinApplication enabled the share target without the Office types.
        assertTrue(targets(send(docx, document)).isEmpty());
        assertEquals(Arrays.asList(host.application.getPackageName() + ".ShareToPrintWithoutOfficeActivity"),
                targets(send("application/pdf", document)));

        // Even when sent to the screen by name, the Office type is refused without Play services.
        awaitError(launch(send(docx, document)), string(R.string.calnolin_unsupported_document_type));
    }

    @Test
    public void documentsInsideTheAppsOwnDataAreRefused() throws Exception {
        // A file inside the app's own files directory.
        File own = new File(host.application.getFilesDir(), "private.pdf");
        Files.write(own.toPath(), pdf(null, PDRectangle.A4));

        ShareToPrintActivity activity = share(send("application/pdf", Uri.fromFile(own)));

        // Refused at once, without waiting, and nothing is copied.
        assertTrue(activity.isFinishing());
        assertEquals(string(R.string.calnolin_could_not_read_document), ShadowToast.getTextOfLatestToast());
        assertNull(activity.mWorkFile);
    }

    @Test
    public void unsupportedTypeIsRefused() throws Exception {
        String unsupported = string(R.string.calnolin_unsupported_document_type);
        // Sent to the screen by name: no filter of it takes archives.
        awaitError(launch(send("application/zip", host.offerDocument("archive.zip", new byte[] {'P', 'K', 3, 4}))),
                unsupported);
        // An ftp link is not a supported share either.
        awaitError(share(sendText("ftp://files.example.com/readme")), unsupported);
        assertTrue(ShadowPrintManager.jobs.isEmpty());
    }

    @Test
    public void eulaComesFirst() throws Exception {
        // Undoes the acceptance setUp made, so the share starts the EULA screen.
        host.app.setEulaAccepted(false);
        Uri document = host.offerDocument("report.pdf", pdf(null, PDRectangle.A4));

        ShareToPrintActivity declined = share(send("application/pdf", document));
        // The EULA screen is started for a result before any copy is made.
        Intent eula = shadowOf(declined).getNextStartedActivityForResult().intent;
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        assertNull(declined.mWorkFile);
        // A cancelled EULA ends the share with the job-cancelled message.
        shadowOf(declined).receiveResult(eula, Activity.RESULT_CANCELED, null);
        awaitError(declined, string(R.string.calnolin_job_cancelled));

        ShareToPrintActivity accepted = share(send("application/pdf", document));
        // Acceptance is stored before the OK result arrives, as the EULA screen would store it.
        host.acceptEula();
        shadowOf(accepted).receiveResult(shadowOf(accepted).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(1, awaitJob(1).layout(A4).getPageCount());
    }

    @Test
    public void badInstallClosesTheTask() throws Exception {
        // The app reports that its native library failed to load.
        host.app.nativeLibraryFailed = true;

        ShareToPrintActivity activity = share(send("application/pdf", host.offerDocument("report.pdf", pdf(null, PDRectangle.A4))));

        assertTrue(activity.isFinishing());
        assertNull(activity.mWorkFile);
        // No screen is started, not even the EULA; the share simply closes.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
