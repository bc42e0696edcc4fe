/*
 * Describes one print job through its job ID and UUID, its settings Bundle, separate job-level and
 * page-level status objects, and operations to cancel, resume and end it. Cancel and resume report
 * their outcome as an int whose meaning is left to implementers.
 */
package org.calnolin.common.job;

import android.os.Bundle;

import org.calnolin.common.IStatusParams;

public interface IPrintJob {

	public String getJobID();

	public String getJobUUID();

	public IStatusParams getJobStatus();
	public void setJobStatus(IStatusParams jobStatus);

	public IStatusParams getPageStatus();
	public void setPageStatus(IStatusParams pageStatus);

	public Bundle getSettings();

	public boolean getIsJobCanceled();

	public int cancelJob();

	public int resumeJob();

	public void endJob();

}
