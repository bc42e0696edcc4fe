package org.calnolin.printlibrary;

import android.text.TextUtils;

import org.calnolin.common.AbstractAsyncTask;

/**
 * Reports the outcome of JobSubmitTask. A cancelled task, such as a Wi-Fi Direct job with no peer
 * address, ends the job as cancelled, and a non-empty reason fails it. An empty or null reason
 * reports nothing and leaves the outcome to the print request's listener.
 */
class CalnolinPrintJobSubmitCallback implements AbstractAsyncTask.AsyncTaskCompleteCallback<String> {
  public final CalnolinPrintJob job;

  public CalnolinPrintJobSubmitCallback(CalnolinPrintJob calnolinPrintJob) {
    this.job = calnolinPrintJob;
  }

  @Override
  public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, String reason, boolean cancelled) {
    CalnolinJobResult.Builder results = new CalnolinJobResult.Builder(reason, this.job.jobId);
    results.setCapsElapsedTime(this.job.capsElapsedTime);
    if (cancelled) {
      this.job.handleResult(results.build());
    } else if (!TextUtils.isEmpty(reason)) {
      this.job.handleError(results.build());
    }
  }
}
