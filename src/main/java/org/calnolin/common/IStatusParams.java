/*
 * Reports printer and job state, the job ID and whether the job is done, and copies this status
 * into Bundles.
 */
package org.calnolin.common;

import android.os.Bundle;

public interface IStatusParams {

	public String getPrinterState();

	public String getJobState();

	public boolean isJobDone();

	public String getJobID();

	public Bundle getStatusBundle();
	public Bundle fillInStatusBundle(Bundle statusBundle);

}
