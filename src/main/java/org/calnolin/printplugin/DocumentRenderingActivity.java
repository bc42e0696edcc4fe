/*
 * Takes a document shared with or opened in the app, checks EULA acceptance and read-storage
 * permission, then prints the document through the Android print framework. Plain text is
 * HTML-escaped and printed from an offscreen WebView. Text holding a web address opens the page on
 * screen behind a print button. A link whose extension maps to PDF is downloaded first, and a file
 * URI is copied into a private work file. PDFs get a page count from PdfRender before
 * PrepareDocumentTask hands them to PrintManager, and images go through PrintHelper. The steps
 * share the fields workFile, mimeType, title, pageCount and printAttributes, and the end of a
 * print job saves the chosen attributes, deletes the work file and closes the activity.
 */
package org.calnolin.printplugin;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.print.PrintHelper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.graphics.Bitmap;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.jni.PdfRender;

import timber.log.Timber;

public class DocumentRenderingActivity extends Activity implements View.OnClickListener, FileDownloadTask.DownloadListener {

    /**
     * Static, so it outlives this activity; both print paths set it after PrintManager.print, and
     * it becomes null when print returns no job.
     */
    private static PrintJobId lastPrintJobId;

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Set in onCreate before processIfAllowed2 runs, because the error and success paths all log
     * through it.
     */
    Analytics analytics;

    /**
     * Last attributes passed to onLayout by either print adapter; saved to preferences only if a
     * layout happened before onFinish.
     */
    private PrintAttributes printAttributes;
    /**
     * Private copy of the document under filesDir/tmp; page counting, image printing and
     * DocumentPrintAdapter.onWrite all read it, and the finish callbacks delete it.
     */
    private File workFile;
    private String title;
    private String mimeType;

    /**
     * Filled by PageCountTask and reported to the print framework by DocumentPrintAdapter; images
     * never set it.
     */
    private int pageCount = 0;
    private PdfRender pdfRender;
    private PrepareDocumentTask prepareTask;
    private PageCountTask pageCountTask;
    /**
     * Holds the shared text first, then the trimmed extracted URL or the escaped text of a text
     * file, depending on the path taken.
     */
    private String content;
    WebView webView;
    ImageButton printButton;
    /**
     * Shared by the download step and PrepareDocumentTask, whose constructor replaces it with a
     * new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns null until a print job has been created in this process, or when the last print call
     * returned no job.
     */
    public static PrintJobId getLastPrintJobId() {
        return lastPrintJobId;
    }

    private File createWorkFile(Uri contentUri) {
        String fileName = contentUri.getLastPathSegment();

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (TextUtils.isEmpty(extension)) {
            getContentResolver();

            if (ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
                fileName = getDisplayName(contentUri);
            }

            if (TextUtils.isEmpty(fileName)) {
                fileName = "unknown";
            }
        }

        // The tmp folder is created on first use inside the app's private files directory.
        File tmpDir = new File(getFilesDir(), "tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }

        return new File(tmpDir, fileName.replace(File.separator, "_"));
    }

    /**
     * The toast uses the device language, but the logged text is resolved under a US-locale
     * configuration so the analytics value is the same string on every device.
     */
    private void showErrorAndFinish(int msgResId) {
        Toast errorMessage = Toast.makeText(getApplicationContext(), msgResId, Toast.LENGTH_LONG);
        errorMessage.show();

        Configuration originalLocalConfig = new Configuration(getResources().getConfiguration());
        originalLocalConfig.setLocale(Locale.US);

        Context configurationContext = createConfigurationContext(originalLocalConfig);

        analytics.logEventWithParam("share_error", "error",
                configurationContext.getString(msgResId));
        finishActivity();
    }


    /**
     * Three gates run in order: EULA acceptance (request 100, answered in onActivityResult),
     * read-storage permission on API 23+ (request 0, answered in onRequestPermissionsResult), then
     * processing; both answers call back into this method, so every gate is checked again before
     * any document work starts.
     */
    private void processIfAllowed2() {
        Timber.d("processIfAllowed");
        boolean eulaAccepted = ((CalnolinApplication) getApplication()).isEulaAccepted();
        if ((!eulaAccepted)) {
            Timber.d("Missing EULA acceptance, requesting");
            Intent eulaIntent = new Intent(this, EulaActivity.class);
            startActivityForResult(eulaIntent, 100);
        } else if (Build.VERSION.SDK_INT >= 23 &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            Timber.d("Requesting read storage permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        } else {
            // The referrer is prefixed with "share, " or "open, " by intent action, so the logged
            // source also records how the document arrived.
            String referrer = Analytics.getReferrer(this, getContentUri());
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                referrer = "share, " + referrer;
            } else if (Intent.ACTION_VIEW.equals(action)) {
                referrer = "open, " + referrer;
            }
            Timber.d("processIfAllowed() referrer=%s", referrer);
            Bundle sourceParams = new Bundle();
            sourceParams.putString("intent_source", referrer);
            analytics.logEvent(sourceParams, "share_print_source");
            analytics.logScreen(this, "shareToPrintActivity");

            // A null type ends the flow here; every later branch depends on mimeType.
            mimeType = getIntent().resolveType(this);
            if (mimeType == null) {
                showErrorAndFinish(R.string.calnolin_unsupported_document_type);
            } else {
                Timber.i("mDocMimeType %s", mimeType);
                if (mimeType.startsWith("text/")) {
                    content = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                    Timber.i("Test string %s", content);
                    String urlExtension = MimeTypeMap.getFileExtensionFromUrl(content);
                    if (!urlExtension.isEmpty()) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExtension);
                        if (isPdf()) {
                            // The downloaded file is named from the URL and flattened into tmp
                            // like createWorkFile does.
                            String downloadUrlFileName = URLUtil.guessFileName(content, null, null);
                            File tmpDir = new File(getFilesDir(), "tmp");
                            if (!tmpDir.exists()) {
                                tmpDir.mkdir();
                            }
                            workFile = new File(tmpDir, downloadUrlFileName.replace(File.separator, "_"));
                            FileDownloadTask downloadTask = new FileDownloadTask(this);
                            // The dialog is created only when none exists; onDownloadFinished
                            // dismisses it before continuing.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(this);
                                String progressMessage = getString(R.string.calnolin_process_downloading);
                                progressDialog.setMessage(progressMessage);
                                progressDialog.show();
                            }
                            title = workFile.getName();
                            // Arguments are the URL and the target path; the result arrives in
                            // onDownloadFinished, which then calls prepareForPrint with the PDF
                            // type set above.
                            downloadTask.execute(content, workFile.getAbsolutePath());
                        } else {
                            handleText(content);
                        }
                    } else {
                        handleText(content);
                    }
                } else {
                    // Non-text types are read from the stream or data URI; TextUtils.isEmpty also
                    // catches an empty resolved type, which is then guessed from the work file's
                    // extension.
                    Uri contentUri = getContentUri();
                    Timber.i("File Uri = %s", contentUri);
                    if (contentUri == null) {
                        showErrorAndFinish(R.string.calnolin_document_reading_error);
                    } else {
                        workFile = createWorkFile(contentUri);
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    MimeTypeMap.getFileExtensionFromUrl(workFile.getName()));
                        }
                        copyUriToWorkFile(contentUri);
                        prepareForPrint();
                    }
                }
            }

        }
    }

    /**
     * Any earlier file with the same name is removed before writing; stream errors and a provider
     * refusing access (SecurityException) both end in the reading-error path.
     */
    private void copyUriToWorkFile(Uri contentUri) {
        if (workFile.exists()) {
            workFile.delete();
        }
        try (InputStream in = getContentResolver().openInputStream(contentUri);
             OutputStream out = new FileOutputStream(workFile)) {
            StreamUtils.copy(in, out);
        } catch (IOException | SecurityException e) {
            Timber.e(e, "Could not save work file");
            showErrorAndFinish(R.string.calnolin_document_reading_error);
        }
    }

    /**
     * Handles three cases. Null text means the document came as a text-file URI and is loaded from
     * it. Text without an address is escaped and printed once loaded. Text with an address opens the
     * page on screen and waits for the print button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void handleText(String resultStr) {
        String extractedUrl = null;
        if (resultStr != null) {
            Matcher matcher = urlPattern.matcher(resultStr);
            if (matcher.find()) {
                int matchStart = matcher.start(1);
                int matchEnd = matcher.end();
                // now you have the offsets of a URL match
                extractedUrl = resultStr.substring(matchStart, matchEnd);
                Timber.i("http resultStr %s", extractedUrl);
            }
            if (extractedUrl == null) {
                // This WebView is never attached to a layout; it only serves as the print source.
                webView = new WebView(this);
                Timber.d("Printing text: %s", resultStr);
                // Escaping runs before the <br /> tags are inserted so the tags themselves are not
                // escaped. Any line-break style counts. Example: "a<b\r\nc" becomes "a&lt;b<br
                // />c".
                resultStr = TextUtils.htmlEncode(resultStr).replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
                webView.loadDataWithBaseURL(null, resultStr, "text/html", "UTF-8", null);
                title = getString(R.string.calnolin_text_document);
                printWhenLoaded();
            } else {
                if (extractedUrl != null && URLUtil.isNetworkUrl(extractedUrl.trim())) {
                    setContentView(R.layout.calnolin_webview);
                    webView = (WebView) findViewById(R.id.webPageView);
                    printButton = (ImageButton) findViewById(R.id.printButton);
                    printButton.setOnClickListener(this);
                    content = extractedUrl.trim();
                    webView.loadUrl(content);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    Timber.d("Web or Text print %s", title);
                    // Links with any other scheme, e.g. "mailto:", return true and the WebView
                    // stays on the current page.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // block loading of non-http URLs
                            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // While a page loads the print button is hidden, so printing can only
                            // start from a finished page.
                            if (progressBar.getVisibility() == View.GONE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            if (printButton.getVisibility() == View.VISIBLE) {
                                printButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (printButton.getVisibility() == View.GONE) {
                                printButton.setVisibility(View.VISIBLE);
                            }
                            // Scrolls from the content height back to the top over 1500 ms once
                            // the page finishes.
                            ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY",
                                    webView.getContentHeight(), 0).setDuration(1500);
                            animator.start();
                        }
                    });
                    try {
                        URL urlObject = new URL(webView.getUrl());
                        title = urlObject.getHost();
                    } catch (MalformedURLException e) {
                        Timber.e("MalformedURLException!");
                    }

                } else {
                    showErrorAndFinish(R.string.calnolin_unsupported_document_type);
                }
            }
        } else {
            // A null text means the text came as a file URI, read through loadTextFile.
            final Uri docUri = getContentUri();
            webView = new WebView(this);
            loadTextFile(docUri);
            printWhenLoaded();
        }
    }

    /**
     * Only SEND (EXTRA_STREAM) and VIEW (data) are read; any other action gives null, which
     * callers turn into a reading error.
     */
    private Uri getContentUri() {
        // Read the data from the intent.
        final String action = getIntent().getAction();
        Uri docUri = null;
        Timber.d("getContentUri Intent action = %s", action);
        if (Intent.ACTION_SEND.equals(action)) {
            docUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            docUri = getIntent().getData();
        }
        return docUri;
    }

    /**
     * Queries only the DISPLAY_NAME column; a null cursor or any exception, such as an empty
     * cursor failing getString, returns null, and the cursor is closed in every case.
     */
    private String getDisplayName(Uri contentUri) {
        ContentResolver cr = getContentResolver();

        Cursor cursor = null;
        try {
            String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};
            cursor = cr.query(contentUri, projection, null, null, null);
            if (cursor == null) {
                Timber.w("getContentName(): cursor is null");
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(0);
        } catch (Exception e) {
            Timber.w(e, "getContentName() failed");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void prepareForPrint() {
        Timber.d("mWorkFile= %s", workFile);
        if ((!(isPdf() || isImage()))) {
            showErrorAndFinish(R.string.calnolin_unsupported_document_type);
        } else {
            // Continue to prepare document.
            title = workFile.getName();

            // Get the page count of the PDF before printing.
            if (isPdf()) {
                pageCountTask = new PageCountTask();
                this.pdfRender.whenBound(pageCountTask);
            } else {
                startPageCount();
            }
        }
    }

    /**
     * Each line is escaped and followed by "<br />", so every line-break style ends up the same,
     * e.g. "a<b\r\nc" becomes "a&lt;b<br />c<br />".
     */
    private void loadTextFile(Uri docUri) {
        workFile = createWorkFile(docUri);
        copyUriToWorkFile(docUri);
        Timber.i("Text file to String ");
        StringBuilder text = new StringBuilder();
        try {
            try (Scanner scanner = new Scanner(workFile)) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    text.append(TextUtils.htmlEncode(line)).append("<br />");
                }
            }
        } catch (FileNotFoundException | NoSuchElementException | IllegalStateException e) {
            Timber.e(e, "Text file to String error");
            showErrorAndFinish(R.string.calnolin_document_reading_error);
        }
        content = text.toString();
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        title = workFile.getName();
    }

    /**
     * Starts PrepareDocumentTask, the step that hands the document to the print system; called
     * after a PDF's count or directly for images.
     */
    private void startPageCount() {
        this.prepareTask = new PrepareDocumentTask(this);
        prepareTask.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private final class PageCountTask extends CoroutinesAsyncTask<Object, Void, Integer> {

        @Override
        public Integer doInBackground(Object... params) {
            return DocumentRenderingActivity.this.pdfRender.openDocument(workFile.getAbsolutePath());
        }

        @Override
        public void onPostExecute(Integer result) {
            if (pdfRender != null) {
                pageCount = result;
                pdfRender.closeDocument();
                Timber.d("value of total pages %d", pageCount);
                if (pageCount > 0) {
                    startPageCount();
                } else {
                    showErrorAndFinish(R.string.calnolin_document_reading_error);
                }

                pdfRender.unBindService();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private final class PrepareDocumentTask extends AsyncTask<Void, Void, Void> {
        protected PrepareDocumentTask(DocumentRenderingActivity activity) {
            DocumentRenderingActivity.this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            String progressMessage = getString(R.string.calnolin_print_document_progress);
            DocumentRenderingActivity.this.progressDialog.setMessage(progressMessage);
            DocumentRenderingActivity.this.progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Skips printing when the activity is already finishing, e.g. after an error path
            // called showErrorAndFinish.
            if (!isFinishing()) {
                if (isImage()) {
                    PrintHelper photoPrinter = new PrintHelper(DocumentRenderingActivity.this);
                    // PrintHelper gets the orientation from the image's own shape and fills the
                    // page with it.
                    if (isPortrait()) {
                        photoPrinter.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
                    } else {
                        photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
                    }
                    photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
                    Uri uri = Uri.fromFile(workFile);
                    // The suffix is appended to the title before the print job is named.
                    title += " (Calnolin)";
                    if (!isFinishing()) {
                        try {
                            photoPrinter.printBitmap(title, uri, new PrintHelper.OnPrintFinishCallback() {
                                @Override
                                public void onFinish() {
                                    // Once PrintHelper reports the job done, success is logged and
                                    // the activity closes.
                                    analytics.logEvent(null, "share_success");
                                    finishActivity();
                                }
                            });
                        } catch (FileNotFoundException e) {
                            Timber.e(e, "Error printing image");
                            // showErrorAndFinish shows a Toast, so it is posted to the UI thread
                            // from this background method.
                            runOnUiThread(() -> showErrorAndFinish(R.string.calnolin_image_reading_error));
                        }
                    }
                } else {
                    // PDFs use DocumentPrintAdapter with the attributes saved from the last job as
                    // defaults.
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    PrintJob job = printManager.print(title, new DocumentPrintAdapter(),
                            PrintAttributesPrefs.loadPrintAttributes(getPreferences(Activity.MODE_PRIVATE)));
                    lastPrintJobId = (job == null) ? null : job.getId();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the image dimensions without decoding pixels. Only a strictly
     * taller image counts as portrait: 1080 wide by 1920 high is portrait, while 1000 by 1000 is
     * landscape.
     */
    private boolean isPortrait() {
        boolean isportraitMode = true;
        BitmapFactory.Options future_options = new BitmapFactory.Options();
        future_options.inJustDecodeBounds = true;
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor
                .open(workFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),
                    null, future_options);
        } catch (IOException e) {
            Timber.e("Failed to read input file");
        }
        int height = future_options.outHeight;
        int width = future_options.outWidth;

        if (height > width) {
            isportraitMode = true;
        } else {
            isportraitMode = false;
        }
        return isportraitMode;
    }

    /**
     * Exact match on application/pdf; a null type is simply not a PDF.
     */
    private boolean isPdf() {
        return TextUtils.equals(this.mimeType, "application/pdf");
    }

    /**
     * Any image subtype counts, e.g. image/png or image/jpeg.
     */
    private boolean isImage() {
        return (this.mimeType != null) && (this.mimeType.startsWith("image/"));
    }

    final void finishActivity() {
        // finish and remove this activity from the recent apps (if SDK >= 21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Prints once the WebView has loaded the text; an adapter made before that can print blank
     * pages.
     */
    private void printWhenLoaded() {
        // Replaces any earlier client, so the print starts from onPageFinished of the data just
        // loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                printDocument();
            }
        });
    }

    /**
     * Wraps the WebView's own adapter so layouts record the chosen attributes and the end of the
     * job cleans up; both text paths and the print button come through here.
     */
    private void printDocument() {
        PrintDocumentAdapter documentAdapter = webView.createPrintDocumentAdapter();

        PrintDocumentAdapter webprintadapter = new PrintDocumentAdapter() {
            private final PrintDocumentAdapter delegate = documentAdapter;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                printAttributes = newAttributes;
                delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // The requested ranges are ignored and the delegate is always asked for every
                // page, e.g. a request for pages 2–3 still writes the whole text.
                delegate.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, cancellationSignal, callback);
            }

            @Override
            public void onFinish() {
                delegate.onFinish();
                // The WebView is destroyed and nulled; onKeyDown checks for null before using it.
                webView.destroy();
                webView = null;
                if (printAttributes != null) {
                    PrintAttributesPrefs.savePrintAttributes(DocumentRenderingActivity.this,
                            getPreferences(MODE_PRIVATE), printAttributes);
                }
                // workFile is null when the text came as an extra or a web page, since only the
                // file paths set it.
                if (workFile != null) {
                    workFile.delete();
                }
                analytics.logEvent(null, "share_success");
                finishActivity();
            }
        };

        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintJob job = printManager.print(title, webprintadapter,
                PrintAttributesPrefs.loadPrintAttributes(getPreferences(MODE_PRIVATE)));
        lastPrintJobId = (job == null) ? null : job.getId();
    }

    @SuppressWarnings("deprecation")
    private final class DocumentPrintAdapter extends PrintDocumentAdapter {
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                Timber.d("Total page count is %d", pageCount);
                printAttributes = newAttributes;
                // The layout is reported as unchanged because the written bytes do not depend on
                // the chosen attributes.
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                callback.onLayoutFinished(info, false);
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {

            try {
                // Copies the whole file no matter which pages were requested and reports
                // ALL_PAGES; AutoCloseOutputStream also closes the destination descriptor.
                try (FileInputStream inputStream = new FileInputStream(workFile);
                     ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                             new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                    StreamUtils.copy(inputStream, outputStream);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (
                    IOException e) {
                Timber.e(e, "onWrite failed");
                // Any read or write error is reported to the framework as a failed write with no
                // message.
                callback.onWriteFailed(null);
            }
        }

        @Override
        public void onFinish() {
            // Logs success, keeps the chosen attributes for the next job, closes the activity and
            // removes the work file.
            analytics.logEvent(null, "share_success");
            if (printAttributes != null) {
                PrintAttributesPrefs.savePrintAttributes(DocumentRenderingActivity.this,
                        getPreferences(MODE_PRIVATE), printAttributes);
            }
            finishActivity();
            workFile.delete();
            super.onFinish();
        }
    }

    @Override
    public void onDownloadFinished(String result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!result.equalsIgnoreCase("OK")) {
            showErrorAndFinish(R.string.calnolin_web_downloading_error);
        } else {
            prepareForPrint();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult: %s/%s", requestCode, resultCode);
        // 100: EULA request
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finishActivity();
            } else {
                processIfAllowed2();
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (printButton.getId() == id) {
            printButton.setClickable(false);
            printDocument();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pdfRender = new PdfRender(this);
        analytics = Analytics.getInstance(getApplication());
        Timber.d("onCreate");
        processIfAllowed2();
    }

    @Override
    protected void onDestroy() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (pdfRender != null) {
            pdfRender.unBindService();
            pdfRender = null;
        }
        if (pageCountTask != null) {
            pageCountTask.cancel(true);
        }
        if (prepareTask != null) {
            prepareTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // check if the key event was the BACK key and if history exists
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // if so handle the back key
            webView.goBack();
            return true;
        }
        // if it wasn't the BACK key or there's no web page history, bubble up to
        // the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request 0 is the storage permission; a grant re-runs the gates, and a denial is logged
        // and closes the task.
        switch (requestCode) {
            // 0: read storage permission request
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("External Storage Read Permission Granted");
                    processIfAllowed2();
                } else {
                    Timber.d("External Storage Read Permission denied");
                    analytics.logEventWithParam("share_error", "error",
                            "External Storage Read Permission denied");
                    finishAndRemoveTask();
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("onStop");
    }
}
