/*
 * Gives a job's id, job and printer states, done flag and status Bundle.
 */
package org.calnolin.common;

import android.os.Bundle;

public interface StatusParams {
    Bundle fillInStatusBundle(Bundle statusBundle);

    String getJobId();

    String getJobState();

    String getPrinterState();

    Bundle getStatusBundle();

    boolean isJobDone();
}
