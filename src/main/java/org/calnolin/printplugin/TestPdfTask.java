/*
 * Copies a test PDF bundled in the app's assets into its private files directory on a background
 * thread, then reports on the main thread through TestPdfCallback: onReady with the file's Uri, or
 * onMissing if the copy failed.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public final class TestPdfTask extends AsyncTask {
    private TestPdfCallback callback;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    public TestPdfTask(Context context, TestPdfCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Copies the test pdf into our private storage and returns the Uri to it.
     *
     * @return The uri to the test pdf.
     */
    private Uri copyTestPdf() {
        String pdfName = context.getString(R.string.test_pdf_name);
        File outFile = new File(context.getFilesDir(), pdfName);
        // A file already there is reused as is, so the asset is copied only when the file is
        // absent.
        if (outFile.exists()) {
            return Uri.fromFile(outFile);
        }

        AssetManager assetManager = context.getAssets();
        try (InputStream pdfFile = assetManager.open(pdfName);
             OutputStream destination = new FileOutputStream(outFile)) {
            StreamUtils.copy(pdfFile, destination);
            return Uri.fromFile(outFile);
        } catch (IOException ioex) {
            Timber.e(ioex, "Failed to read test pdf file");
            // Removes a partly written file, since the exists check above would otherwise hand it
            // out on the next run.
            outFile.delete();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return copyTestPdf();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Uri uri = (Uri) result;
        if (uri != null) {
            // The result is either a file Uri or null from copyTestPdf, so null maps to onMissing.
            callback.onReady(uri);
        } else {
            callback.onMissing();
        }
    }

    public interface TestPdfCallback {
        void onMissing();

        void onReady(Uri uri);
    }
}
