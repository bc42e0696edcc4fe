/*
 * Makes sure a sample PDF exists in the app's files directory, copying it from the assets under
 * the same name on first use, and then submits it as a test print job. doInBackground returns the
 * file's Uri, or null if the copy failed. On a Uri, onPostExecute builds a CalnolinTestJob from
 * the activity's connectionInfo and a PrintStatusHandler, stores it in activity.testJob and hands
 * it to the core. On null, it shows a failure snackbar and re-enables printing.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.printlibrary.CalnolinTestJob;

import timber.log.Timber;

public final class TestPrintTask extends CoroutinesAsyncTask<Void, Void, Uri> {
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final TestPrintCallback callback;

    /**
     * The callback must be a PrinterDialogHolder, because onPostExecute casts it back to that type
     * on both paths.
     */
    public TestPrintTask(CalnolinPrintService context, PrinterDialogHolder callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public Uri doInBackground(Void[] params) {
        Context context = this.context;
        String NAME = context.getString(R.string.test_pdf_name);
        File outputPdf = new File(context.getFilesDir(), NAME);

        // An existing file is reused without being copied again, so the asset is copied only once
        // per install of the files directory.
        if (outputPdf.exists()) {
            return Uri.fromFile(outputPdf);
        }
        AssetManager mgr = context.getAssets();
        try (InputStream in = mgr.open(NAME);
             FileOutputStream out = new FileOutputStream(outputPdf)) {
            StreamUtils.copy(in, out);
            return Uri.fromFile(outputPdf);
        } catch (IOException e) {
            Timber.e(e, "Failed to read test pdf file");
            // Deleting the partial file matters because the existence check above would otherwise
            // treat a truncated copy as ready on the next run.
            outputPdf.delete();
            return null;
        }
    }

    @Override
    public void onPostExecute(Uri uri) {
        TestPrintCallback callback = this.callback;
        if (uri != null) {
            PrinterDialogHolder request = (PrinterDialogHolder) callback;
            CalnolinPrinterInfoActivity activity = request.activity;
            CalnolinPrintService service = request.printService;
            PrintStatusHandler listener = new PrintStatusHandler(request.printerInfo, service, activity);
            // The job is also kept in activity.testJob, so the activity holds a reference to the
            // running test job.
            CalnolinTestJob job = activity.testJob = new CalnolinTestJob(service.core,
                    activity.connectionInfo, uri, listener);
            service.core.printTestJob(job);
        } else {
            PrinterDialogHolder request = (PrinterDialogHolder) callback;
            CalnolinPrintService service = request.printService;
            String message = service.getString(R.string.calnolin_job_failure,
                    service.getString(R.string.calnolin_document_reading_error));
            CalnolinPrinterInfoActivity activity = request.activity;
            activity.showSnackbar(service, message, 0, false);
            // Printing is re-enabled so the user can try again after the failure.
            activity.setPrintEnabled(true);
        }
    }

    public interface TestPrintCallback {
    }
}
