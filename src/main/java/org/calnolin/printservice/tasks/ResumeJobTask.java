/*
 * Resumes a print job identified by the UUID found in the request, looking it up through the
 * service's job handler and calling resumeJob on it only when it exists and is not canceled.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;

import org.calnolin.common.PrintJob;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

public class ResumeJobTask extends AbstractPrinterInfoTask {
    public ResumeJobTask(ServiceMessage serviceMessage, WprintService service, WprintJni jni) {
        super(serviceMessage, service, jni);
    }

    @Override
    protected Intent doInBackground(Void... voids) {
        String handle = findJobUuid();

        PrintJob printJob = null;
        WprintService.JobHandler jobHandler = getJobHandler();
        if (jobHandler != null) {
            printJob = jobHandler.findJob(null, handle);
        }

        // Starting at -1 means a missing handler, a missing job or a canceled job all fall into
        // the error branch, as does any negative code from resumeJob.
        int resultCode = -1;
        Intent resultIntent;

        if (printJob != null && !printJob.getIsJobCanceled()) {
            resultCode = printJob.resumeJob();
        }
        if (resultCode < 0) {
            resultIntent = createErrorReturnIntent("communication-error");
        } else {
            resultIntent = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_RESUME_JOB");
        }

        putExtraData(resultIntent, "printer-address", handle);
        return resultIntent;
    }
}
