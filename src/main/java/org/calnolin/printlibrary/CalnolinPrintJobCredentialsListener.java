package org.calnolin.printlibrary;

import android.content.Intent;

import org.calnolin.printservice.Wprint;

/**
 * Receives the cached credentials for the printer after the job is queued. It stores the returned
 * user/pass, which may be absent, and runs validateAndSubmit; a failed lookup fails the job with
 * the same reasons as the capabilities listener.
 */
class CalnolinPrintJobCredentialsListener implements Wprint.OnResponseListener {
  public final CalnolinPrintJob job;

  public CalnolinPrintJobCredentialsListener(CalnolinPrintJob calnolinPrintJob) {
    this.job = calnolinPrintJob;
  }

  @Override
  public void onFailure(Intent intent) {
    String reason = intent == null ? "failed-jni-disconnected" : "failed-internal-error";
    this.job.handleError(new CalnolinJobResult.Builder(reason, this.job.jobId).build());
  }

  @Override
  public boolean onResponse(Intent intent) {
    this.job.authenticationUserPass = intent.getStringExtra("authentication-userpass");
    this.job.validateAndSubmit();
    return true;
  }
}
