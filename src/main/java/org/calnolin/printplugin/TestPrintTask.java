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

    public TestPrintTask(CalnolinPrintService context, TestPrintRequest callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public Uri doInBackground(Void[] params) {
        Context context = this.context;
        String NAME = context.getString(R.string.test_pdf_name);
        File outputPdf = new File(context.getFilesDir(), NAME);

        if (outputPdf.exists()) {
            return Uri.fromFile(outputPdf);
        }
        AssetManager mgr = context.getAssets();
        try (InputStream in = mgr.open(NAME);
             FileOutputStream out = new FileOutputStream(outputPdf)) {
            a3.a.u(in, out);
            return Uri.fromFile(outputPdf);
        } catch (IOException e) {
            Timber.e(e, "Failed to read test pdf file");
            return null;
        }
    }

    @Override
    public void onPostExecute(Uri uri) {
        TestPrintCallback callback = this.callback;
        if (uri != null) {
            TestPrintRequest request = (TestPrintRequest) callback;
            CalnolinPrinterInfoActivity activity = request.activity;
            CalnolinPrintService service = request.service;
            TestJobListener listener = new TestJobListener(request.printer, service, activity);
            CalnolinTestJob job = activity.testJob = new CalnolinTestJob(service.calnolinCore,
                    activity.currentPrinter, uri, listener);
            service.calnolinCore.printTestJob(job);
        } else {
            TestPrintRequest request = (TestPrintRequest) callback;
            CalnolinPrintService service = request.service;
            String message = service.getString(R.string.calnolin_job_failure,
                    service.getString(R.string.calnolin_document_reading_error));
            CalnolinPrinterInfoActivity activity = request.activity;
            activity.showMessage(service, message, 0, false);
            activity.setControlsEnabled(true);
        }
    }

    public interface TestPrintCallback {
    }
}
