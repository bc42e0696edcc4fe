package org.calnolin.printlibrary;

import android.os.Bundle;
import android.print.PrinterId;

/**
 * Interface provided by the client application to receive policy requirements.
 */

public interface PrintPolicyListener {

    /**
     * Called with a policy requirement.
     * @param extras extras describing the requirement
     * @param printerId the printer of the job, or null when the job is unknown
     * @param jobName the job's label, or "" when the job is unknown
     */
    void onPolicyRequirement(Bundle extras, PrinterId printerId, String jobName);
}
