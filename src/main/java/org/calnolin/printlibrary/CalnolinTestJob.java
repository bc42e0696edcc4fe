package org.calnolin.printlibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.calnolin.printservice.Wprint;

import timber.log.Timber;

/**
 * Test job for one printer and one document. The state field moves through ACTIVE,
 * IN_PROGRESS_CAPS, WAITING_TO_SUCCEED, CANCEL_REQUESTED and NOTIFIED_CERTIFICATE_CHANGE.
 * handleStatus, handleError and handleResult are the end points, and each of them calls finish().
 */
public class CalnolinTestJob extends AbstractCalnolinJob {

    // Values for CalnolinTestJob.state.

    // The job has been created or restarted, and no print request is outstanding.
    private final static int ACTIVE = 1;
    // A print request has been sent to the backend.
    private final static int IN_PROGRESS_CAPS = 2;
    // The backend accepted the print request; the job now waits for its result.
    private final static int WAITING_TO_SUCCEED = 3;
    // We have received a request to cancel the job.
    private final static int CANCEL_REQUESTED = 4;
    // We have detected a certificate problem, and have paused the job, to ask the user how he wants to handle it.
    private final static int NOTIFIED_CERTIFICATE_CHANGE = 5;

    public final Uri document;
    public final PrinterConnectionInfo printer;

    public int state;
    public String format;
    public String uriScheme;
    public long capsElapsedTime;

    /**
     * Each job gets a random UUID as its job id and starts in ACTIVE.
     */
    public CalnolinTestJob(CalnolinCore core, PrinterConnectionInfo printer, Uri document, PrintStatusListener statusListener) {
        super(core, UUID.randomUUID().toString(), printer.getPrinterId(), statusListener);
        this.document = document;
        this.printer = printer;
        this.state = ACTIVE;
    }

    /**
     * Drops the job from core.testJobs and releases the shared wake lock. The isHeld check matters
     * because releasing a lock that is not held throws.
     */
    public final void finish() {
        core.testJobs.remove(jobId);
        PowerManager.WakeLock locker = this.core.wakeLock;
        if (locker.isHeld()) locker.release();
    }


    @Override
    public final void handleStatus(CalnolinJobResult result) {
        // format, uriScheme and capsElapsedTime stay null or 0 if the backend never answered.
        statusListener.onSuccess(result.withFormatUriAndCapsTime(format, uriScheme, capsElapsedTime));
        finish();
    }


    @Override
    public final void handleError(CalnolinJobResult result) {
        statusListener.onFail(result.withFormatUriAndCapsTime(format, uriScheme, capsElapsedTime));
        finish();
    }

    @Override
    public final void cancel2() {
        statusListener.onStart();
    }

    @Override
    public final void submitFiles(String[] files) {
        // Reports the given markers, such as "bad-certificate" or "not-encrypted", through
        // onBlock.
        statusListener.onBlock(files);
    }

    @Override
    public final void handleResult(CalnolinJobResult result) {
        statusListener.onCancel(result.withFormatUriAndCapsTime(format, uriScheme, capsElapsedTime));
        finish();
    }

    @Override
    public final void sendData(byte[] certificate) {
        Timber.d("certificateChange() state=%s", state);
        state = NOTIFIED_CERTIFICATE_CHANGE;
        submitFiles(new String[]{"bad-certificate"});
        statusListener.onCertificateChange(certificate);
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * ACTIVE and NOTIFIED_CERTIFICATE_CHANGE end the job at once. IN_PROGRESS_CAPS only marks the cancel, and the print response
     * callback acts on it. WAITING_TO_SUCCEED asks the core to cancel the accepted job. In any
     * other state the call does nothing.
     */
    public void cancel() {
        Timber.d("requestCancel() state=%s", state);
        if (this.state == ACTIVE || this.state == NOTIFIED_CERTIFICATE_CHANGE) { // No print request is outstanding
            state = CANCEL_REQUESTED;
            cancelWithResult();
        } else if (this.state == IN_PROGRESS_CAPS) {
            state = CANCEL_REQUESTED;
        } else if (this.state == WAITING_TO_SUCCEED) { // before onSuccess()
            state = CANCEL_REQUESTED;
            core.cancelTestJob(this);
        }
    }

    /**
     * Reports "job-cancelled" through onCancel and finishes the job.
     */
    public final void cancelWithResult() {
        CalnolinJobResult result
                = new CalnolinJobResult.Builder("job-cancelled", jobId)
                .setCapsElapsedTime(capsElapsedTime)
                .build();
        handleResult(result);
    }

    /*
    If the job is paused because of a certificate problem, store the given certificate (if any)
    and start the job over.
     */
    public void restart(final byte[] certificate) {
        Timber.d("restart() state=%s", state);
        // The state stays NOTIFIED_CERTIFICATE_CHANGE while submitPrint runs. That lets the
        // stored-certificate check pass this time.
        if (state == NOTIFIED_CERTIFICATE_CHANGE) {
            // The user indicated the reaction to the certificate change, so update the certificate store
            if (certificate != null) {
                core.getCertificateStore().put(printerId.getLocalId(), certificate);
            }

            // Start over from the beginning
            submitPrint();
        }
    }

    /**
     * Queues the job, builds the print intent from the default job options, and fetches
     * capabilities before sending.
     */
    public final void submitPrint() {
        Timber.d("Printing test job with document uri %s and printer id %s", document, printer.getPrinterId().getLocalId());
        // Report that the job was queued
        JobQueuedParams params = new JobQueuedParams(1, null, null);
        statusListener.onQueue(params);

        CalnolinCore core = this.core;
        CalnolinJobOptions defaultJobOptions = core.getDefaultJobOptions();
        Intent i = new Intent()
                .putExtra("printer-address", printer.getAddress())
                .putExtra("printer-local-id", printer.getPrinterId().getLocalId())
                .putExtra("printer-port-number", printer.getPort())
                .putExtra("print-job-handle", jobId)
                .putExtra("pdf-render-resolution", "resolution-300-dpi")
                .putExtra("authentication-token", printer.getAccessToken())
                .putParcelableArrayListExtra("printer-uris", printer.getUris())
                .putExtra("capabilities-cache-key", printer.getPrinterId().getLocalId())
                .setDataAndType(document, "application/pdf");
        // Falls back to "when-available" when the SSL option has no mapped value.
        String sslRequired = CalnolinCore.sslRequiredValues.get(defaultJobOptions.getSslRequired(), "when-available");
        i.putExtra("ssl", sslRequired);
        final Options<Boolean> pins = defaultJobOptions.getPinPrinting();
        // The PIN is sent only when the effective pin-printing choice is TRUE.
        if (pins.getValidSelection()) {
            String pin = defaultJobOptions.getPin();
            i.putExtra("job-password", pin);
        }
        Options<Boolean> accounting = defaultJobOptions.getAccounting();
        if (accounting.getValidSelection()) {
            i.putExtra("job-accounting", "configured");
            i.putExtra("job-accounting-user-id", defaultJobOptions.getAccountingUser());
            i.putExtra("job-accounting-id", defaultJobOptions.getAccountingId());
        } else {
            i.putExtra("job-accounting", "not-configured");
        }
        // More than one available colour option means "color". Otherwise the job prints
        // monochrome.
        i.putExtra("print-color-mode", defaultJobOptions.getColor().getAvailable().size() > 1 ? "color" : "monochrome");
        i.putExtra("fill-page", false);
        i.putExtra("fit-to-page", true);
        i.putExtra("job-originating-user-name", defaultJobOptions.getRequestingUser());
        // The job name is the last path segment of the document URI.
        i.putExtra("job-name", document.getLastPathSegment());
        i.putExtra("page-count", 1);

        // Fetch the capabilities to choose a media size the printer has ready, then send the job.
        core.wprint.getPrinterCapabilities(printer, new Wprint.OnResponseListener() {
            // Take A4 as default; if the printer doesn't have it ready, fall back to letter,
            // the printer's default or the first ready size.
            public String mediaSize = "iso_a4_210x297mm";
            @Override
            public boolean onResponse(Intent oresp) {
                // A null or empty ready list keeps A4. Otherwise the order is A4, then letter,
                // then a printer default known to MediaSizeMappings, then the first ready size.
                ArrayList<String> mediaSizes = oresp.getStringArrayListExtra("ready-media-sizes");
                if (mediaSizes != null && !mediaSizes.isEmpty()) {
                    if (!mediaSizes.contains(mediaSize)) {
                        if (mediaSizes.contains("na_letter_8.5x11in")) {
                            mediaSize = "na_letter_8.5x11in";
                        } else {
                            String deflt = oresp.getStringExtra("media-default");
                            if (!TextUtils.isEmpty(deflt) && MediaSizeMappings.getInstance(CalnolinTestJob.this.core.printService).supportedMediaSizes.containsKey(deflt) && mediaSizes.contains(deflt)) {
                                mediaSize = deflt;
                            } else {
                                // pick first ready size
                                mediaSize = mediaSizes.get(0);
                            }
                        }
                    }
                }
                i.putExtra("media-size-name", mediaSize);
                final CalnolinTestJob job = CalnolinTestJob.this;
                // A cancel requested before this point has already ended the job.
                if (job.state == CANCEL_REQUESTED) return true;
                byte[] certificate = job.core.getCertificateStore().get(job.printerId.getLocalId());
                Bundle extras = oresp.getExtras();
                boolean ssl = extras.getBoolean("ssl", false);
                // Sending goes ahead when the user already answered a certificate prompt, when no
                // certificate is stored for this printer, or when the connection uses SSL.
                // Otherwise the job pauses.
                if (job.state == NOTIFIED_CERTIFICATE_CHANGE || certificate == null || ssl) {
                    job.state = ACTIVE;
                    job.core.wprint.sendPrintJobRequest(i, new Wprint.OnResponseListener() {
                        @Override
                        public boolean onResponse(Intent oresp) {
                            job.format = oresp.getStringExtra("print-format");
                            job.uriScheme = oresp.getStringExtra("uri-scheme");
                            job.capsElapsedTime = oresp.getLongExtra("caps-elapsed-time", 0);
                            // A cancel that arrived while the request was outstanding now goes to
                            // the core, because the backend has accepted the job.
                            if (job.state == CANCEL_REQUESTED) {
                                job.core.cancelTestJob(job);
                            } else {
                                job.state = WAITING_TO_SUCCEED;
                            }
                            return true;
                        }

                        @Override
                        public void onFailure(Intent resp) {
                            if (resp != null) {
                                // A non-encrypted failure pauses the job only if a certificate is
                                // stored and the job is not already paused. No failure is reported
                                // in that case.
                                if (TextUtils.equals(resp.getStringExtra("print-error"),
                                        "printer-non-encrypted-error") && job.state != NOTIFIED_CERTIFICATE_CHANGE
                                        && job.core.getCertificateStore().get(job.printerId.getLocalId()) != null) {
                                    // A certificate is stored for this printer, but the connection
                                    // was not encrypted: pause and ask the user.
                                    job.state = NOTIFIED_CERTIFICATE_CHANGE;
                                    job.submitFiles(new String[]{"not-encrypted"});
                                    job.statusListener.onCertificateChange(null);
                                    return;
                                }
                                job.format = resp.getStringExtra("print-format");
                                job.uriScheme = resp.getStringExtra("uri-scheme");
                                job.capsElapsedTime = resp.getLongExtra("caps-elapsed-time", 0);
                            }
                            // A pending cancel is reported as cancelled, not failed. A null
                            // response means "failed-jni-disconnected", and anything else means
                            // "failed-internal-error".
                            if (job.state == CANCEL_REQUESTED) job.cancelWithResult();
                            else {
                                CalnolinJobResult result = new CalnolinJobResult.Builder(resp == null
                                        ? "failed-jni-disconnected"
                                        : "failed-internal-error", jobId)
                                        .setCapsElapsedTime(job.capsElapsedTime).build();
                                job.handleError(result);
                            }
                        }
                    });
                    // The state is set once the request has been handed over. From then on,
                    // cancel() only marks the cancel.
                    job.state = IN_PROGRESS_CAPS;
                } else {
                    // A certificate is stored for this printer, but the connection would not be
                    // encrypted: pause and ask the user.
                    job.state = NOTIFIED_CERTIFICATE_CHANGE;
                    job.submitFiles(new String[]{"not-encrypted"});
                    job.statusListener.onCertificateChange(null);
                }
                return true;
            }

            @Override
            public void onFailure(Intent oresp) {
                // Capabilities could not be read, so the A4 default is sent. No certificate check
                // is made on this path.
                i.putExtra("media-size-name", mediaSize);
                final CalnolinTestJob job = CalnolinTestJob.this;
                // A cancel requested before this point has already ended the job, so nothing is sent.
                if (job.state == CANCEL_REQUESTED) return;
                else {
                    job.core.wprint.sendPrintJobRequest(i, new Wprint.OnResponseListener() {
                        @Override
                        public boolean onResponse(Intent oresp) {
                            job.format = oresp.getStringExtra("print-format");
                            job.uriScheme = oresp.getStringExtra("uri-scheme");
                            job.capsElapsedTime = oresp.getLongExtra("caps-elapsed-time", 0);
                            if (job.state == CANCEL_REQUESTED) {
                                job.core.cancelTestJob(job);
                            } else {
                                job.state = WAITING_TO_SUCCEED;
                            }
                            return true;
                        }

                        @Override
                        public void onFailure(Intent resp) {
                            if (resp != null) {
                                if (TextUtils.equals(resp.getStringExtra("print-error"),
                                        "printer-non-encrypted-error") && job.state != NOTIFIED_CERTIFICATE_CHANGE
                                        && job.core.getCertificateStore().get(job.printerId.getLocalId()) != null) {
                                    // A certificate is stored for this printer, but the connection
                                    // was not encrypted: pause and ask the user.
                                    job.state = NOTIFIED_CERTIFICATE_CHANGE;
                                    job.submitFiles(new String[]{"not-encrypted"});
                                    job.statusListener.onCertificateChange(null);
                                    return;
                                }
                                job.format = resp.getStringExtra("print-format");
                                job.uriScheme = resp.getStringExtra("uri-scheme");
                                job.capsElapsedTime = resp.getLongExtra("caps-elapsed-time", 0);
                            }
                            if (job.state == CANCEL_REQUESTED) {
                                job.cancelWithResult();
                            } else {
                                CalnolinJobResult result = new CalnolinJobResult.Builder(resp == null
                                        ? "failed-jni-disconnected"
                                        : "failed-internal-error", jobId)
                                        .setCapsElapsedTime(job.capsElapsedTime).build();
                                job.handleError(result);
                            }
                        }
                    });
                    job.state = IN_PROGRESS_CAPS;
                }
            }
        });
    }
}
