/*
 * Handles the printer capabilities response for one job. On failure the job fails; on success a
 * live job stores the response extras as capabilities and builds its job options. It then starts
 * file retrieval, or enters the bad-certificate state when a certificate is stored for the printer
 * but "ssl" is false.
 */
package org.calnolin.printlibrary;

import android.content.Intent;

import org.calnolin.printservice.Wprint;

import timber.log.Timber;

class CalnolinPrintJobCapabilitiesListener implements Wprint.OnResponseListener {
  public final CalnolinPrintJob job;

  public CalnolinPrintJobCapabilitiesListener(CalnolinPrintJob calnolinPrintJob) {
    this.job = calnolinPrintJob;
  }

  @Override
  public void onFailure(Intent intent) {
    // A null intent is reported as "failed-jni-disconnected"; any other failure is reported as
    // "failed-internal-error".
    String reason = intent == null ? "failed-jni-disconnected" : "failed-internal-error";
    this.job.handleError(new CalnolinJobResult.Builder(reason, this.job.jobId).build());
  }

  @Override
  public boolean onResponse(Intent intent) {
    if (!this.job.isFinished()) {
      this.job.capabilities = intent.getExtras();
      this.job.jobOptions = new CalnolinJobOptions(this.job.core.getDefaultJobOptions(), this.job.printJob, this.job.capabilities, this.job.core.printService);
      Timber.d("Queuing %s with %s", this.job.printJob, this.job.jobOptions);
      boolean hasStoredCertificate = this.job.core.getCertificateStore().get(this.job.printJob.getInfo().getPrinterId().getLocalId()) != null;
      boolean printUsingSsl = this.job.capabilities.getBoolean("ssl", false);
      // Example: a stored certificate with the "ssl" key missing reads as false and blocks the job
      // with "not-encrypted".
      if (!hasStoredCertificate || printUsingSsl) {
        this.job.startFileRetrieval();
      } else {
        this.job.state = CalnolinPrintJob.STATE_BAD_CERT;
        this.job.submitFiles(new String[]{"not-encrypted"});
        this.job.statusListener.onCertificateChange(null);
      }
    }
    return true;
  }
}
