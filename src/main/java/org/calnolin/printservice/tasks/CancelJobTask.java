/*
 * Cancels one print job, found by the uuid in the incoming message, and replies with an intent
 * that names that job. The job is looked up through the service's job handler.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;

import org.calnolin.common.PrintJob;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;

public class CancelJobTask extends AbstractPrinterInfoTask {

    public CancelJobTask(ServiceMessage serviceMessage, WprintService service, WprintJni jni) {
        super(serviceMessage, service, jni);
    }

    @Override
    protected Intent doInBackground(Void... params) {
        Intent result = null;

        // Get the uuid to look up the job with
        String uuid = findJobUuid();

        // Look for the job
        int returnCode = -1;
        PrintJob printJob = null;
        WprintService.JobHandler jobHandler = getJobHandler();
        if (jobHandler != null) {
            printJob = jobHandler.findJob(null, uuid);
        }
        if (printJob != null) {
            // A job already marked canceled gives 0, so it succeeds without a second cancel call.
            // Otherwise cancelJob's code decides: for example, -1 becomes a communication error.
            returnCode = printJob.getIsJobCanceled() ? 0 : printJob.cancelJob();
        }

        // Set the return intent
        if (returnCode < 0) {
            result = createErrorReturnIntent("communication-error");
        } else {
            result = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB");
        }

        // Include the job handle
        putExtraData(result, "print-job-handle", uuid);

        return result;
    }
}
