/*
 * Cancels every job through the service's job handler in the background and replies with an intent
 * carrying either the cancel-all return action or an error.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;

import org.calnolin.common.ServiceMessage;
import org.calnolin.printservice.WprintService;

public class CancelAllTask extends AbstractMessageTask {

    public CancelAllTask(ServiceMessage serviceMessage, WprintService service) {
        super(serviceMessage, service);
    }

    @Override
    protected Intent doInBackground(Void... params) {
        Intent result = null;
        WprintService.JobHandler jobHandler = getJobHandler();
        // A missing handler and a negative cancelAll result are both reported as a communication
        // error; a result of zero or above counts as success.
        if (jobHandler == null || jobHandler.cancelAll() < 0) {
            result = createErrorReturnIntent("communication-error");
        } else {
            result = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_CANCEL_ALL_JOBS");
        }
        return result;
    }
}
