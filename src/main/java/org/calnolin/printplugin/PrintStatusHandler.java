/*
 * Turns print-job events from the library into snackbar messages, analytics events and printer
 * info screen state for a test print. onQueue stores printer details in statusBundle and logs
 * job_info and job_attempt. onSuccess, onFail and onCancel each add the result and timings to that
 * same bundle, pass it to logJobCompletion and re-enable printing. The activity's isDialogShowing
 * flag is set in onStart and cleared in onBlock and onCertificateChange, which keeps the printing
 * snackbar from being shown twice. PIN and accounting prompts are handed to the bound service as
 * notifications, and certificate changes become an accept or reject dialog.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.calnolin.printlibrary.ConfirmationListener;
import org.calnolin.printlibrary.JobQueuedParams;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinJobResult;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printlibrary.PinPrintingListener;
import org.calnolin.printlibrary.PrintStatusListener;
import org.calnolin.printlibrary.PrinterAccountingListener;
import org.calnolin.printlibrary.PrinterIds;

import app.ui2.BadCertificateCancelListener;
import app.ui2.DialogClickHandler;
import app.ui2.StoredPrinterStore;

public final class PrintStatusHandler implements PrintStatusListener {
    public final CalnolinPrinterInfo printerInfo;
    public final CalnolinPrintService printService;
    public final CalnolinPrinterInfoActivity activity;
    // Job and result metrics, reported once the job ends
    public final Bundle statusBundle = new Bundle();

    public PrintStatusHandler(final CalnolinPrinterInfo printerInfo, final CalnolinPrintService printService, final CalnolinPrinterInfoActivity activity) {
        this.activity = activity;
        this.printerInfo = printerInfo;
        this.printService = printService;
        Map<Integer, String> metricsMap = new HashMap<>();
        Map<Integer,Integer> collectedMetrics = new HashMap<>();
        metricsMap.put(12, Analytics.getManufacturer2(printerInfo));
        metricsMap.put(1, Analytics.normalizeJobState(Analytics.describeModel(printerInfo)));
        metricsMap.put(13, "test");
    }

    @Override
    public void onStart() {
        // A printing snackbar is already up for this job, so a repeated start changes nothing.
        if (activity.isDialogShowing)
            return;
        // A null snackbar means none has been shown yet, and the start goes ahead. An existing
        // snackbar that is no longer shown or queued ends the method without touching the flag.
        final BaseTransientBottomBar snackbar = activity.snackbar;
        // Only update while the current snackbar is still shown or queued.
        if (snackbar != null) {
            boolean shownOrQueued = snackbar.isShownOrQueued();
            if (!shownOrQueued) {
                return;
            }
        }
        // Set before the snackbar is shown, so that onBlock and onCertificateChange can clear it
        // and let a later onStart show the printing message again.
        activity.isDialogShowing = true;
        // Indefinite length keeps the printing message up until onCancel dismisses it or another
        // showSnackbar call follows.
        activity.showSnackbar(printService, printService.getString(R.string.calnolin_printer_state__printing), Snackbar.LENGTH_INDEFINITE, true);

        Bundle bundle = activity.createJobBundle();
        activity.analytics.logEvent(bundle, "job_start");
    }

    @Override
    public void confirmPrintWithoutDuplex(final ConfirmationListener confirmationListener) {
        // Both confirmations are answered yes at once with no prompt, so a missing duplex or
        // finishing capability never stops the test print.
        confirmationListener.confirmYes();
    }

    @Override
    public void confirmPrintWithoutFinishing(final ConfirmationListener confirmationListener) {
        confirmationListener.confirmYes();
    }

    @Override
    public void onSuccess(final CalnolinJobResult jobResult) {
        String message = activity.getString(R.string.calnolin_job_success);
        activity.showSnackbar(printService, message, Snackbar.LENGTH_LONG, false);

        Bundle bundle = activity.createJobBundle();
        // Success is reported as one page and one copy, whatever jobResult holds.
        bundle.putInt("page_count", 1);
        bundle.putInt("copies_count", 1);
        activity.analytics.logEvent(bundle, "job_success");

        // Collect metrics for analytics
        statusBundle.putInt("page_count", 1);
        // These result keys overwrite whatever an earlier call put in the shared bundle. The
        // manufacturer, model and entry type stored by onQueue stay in the bundle and are logged
        // with them.
        statusBundle.putString("print_result", "success");
        statusBundle.putString("print_format", Analytics.normalizeJobState(jobResult.getPrintFormat()));
        statusBundle.putString("uri_scheme", jobResult.getUriScheme());
        statusBundle.putLong("elapsed_time_validate_job", jobResult.getValidateJobElapsedTime());
        statusBundle.putLong("elapsed_time_caps", jobResult.getCapsElapsedTime());
        statusBundle.putLong("elapsed_time_pdf_renderer", jobResult.getPdfRenderedElapsedTime());
        statusBundle.putLong("elapsed_time_data_delivery", jobResult.getDataDeliveryElapsedTime());
        // A null failure reason marks a non-failed outcome; onFail passes its normalized reason
        // here instead.
        activity.logJobCompletion(statusBundle, null);

        activity.setPrintEnabled(true);
    }

    @Override
    public void onBlock(final String[] reasons) {
        // getPrinterStateMessage turns the reason codes into the text inserted into the blocked
        // message, and the snackbar stays up indefinitely.
        String message = printService.getString(R.string.calnolin_job_blocked, printService.getPrinterStateMessage(reasons));
        activity.showSnackbar(printService, message, Snackbar.LENGTH_INDEFINITE, true);
        activity.isDialogShowing = false;

        // Only the first reason is logged; a null or empty array logs the normalized form of null.
        String blockedReason = null;
        if (reasons != null && reasons.length > 0)
            blockedReason = reasons[0];

        Bundle bundle = activity.createJobBundle();
        bundle.putString("printer_status", Analytics.normalizeJobState(blockedReason));
        activity.analytics.logEvent(bundle, "job_blocked");
    }

    @Override
    public void onUnblock() {
        // For now just ignore.
    }

    @Override
    public void onFail(final CalnolinJobResult jobResult) {
        final String reason = jobResult.getFailureReason();
        // getFailureMessage gives the user-facing text, and a null result falls back to the
        // generic failure string. The raw reason from jobResult is what goes to analytics.
        final String normalizedFailReason = printService.getFailureMessage(jobResult);
        String message;
        if (normalizedFailReason == null)
            message = printService.getString(R.string.calnolin_job_failure_empty);
        else
            message = printService.getString(R.string.calnolin_job_failure, normalizedFailReason);

        activity.showSnackbar(printService, message, Snackbar.LENGTH_LONG, false);

        Bundle bundle = activity.createJobBundle();
        // A failed job is logged as zero pages and zero copies.
        bundle.putInt("page_count", 0);
        bundle.putInt("copies_count", 0);
        bundle.putString("printer_status", Analytics.normalizeJobState(reason));
        activity.analytics.logEvent(bundle, "job_fail");

        // Collect metrics for analytics
        statusBundle.putInt("page_count", 0);
        statusBundle.putString("print_result", "fail");
        statusBundle.putString("print_format", Analytics.normalizeJobState(jobResult.getPrintFormat()));
        statusBundle.putString("uri_scheme", jobResult.getUriScheme());
        statusBundle.putLong("elapsed_time_validate_job", jobResult.getValidateJobElapsedTime());
        statusBundle.putLong("elapsed_time_caps", jobResult.getCapsElapsedTime());
        statusBundle.putLong("elapsed_time_pdf_renderer", jobResult.getPdfRenderedElapsedTime());
        statusBundle.putLong("elapsed_time_data_delivery", jobResult.getDataDeliveryElapsedTime());
        // Unlike the success and cancel paths, this one passes the normalized failure reason on as
        // the completion reason.
        activity.logJobCompletion(statusBundle, Analytics.normalizeJobState(reason));

        activity.setPrintEnabled(true);
    }

    @Override
    public void onCancel(final CalnolinJobResult jobResult) {
        // User canceled the print job. Dismiss the snackbar now.
        if (activity.snackbar != null)
            activity.snackbar.dismiss();

        // This bundle is built fresh and carries only the test job's id, instead of coming from
        // createJobBundle.
        Bundle bundle = new Bundle();
        bundle.putString("job_id", activity.testJob.getJobId());
        bundle.putInt("page_count", 0);
        bundle.putInt("copies_count", 0);
        activity.analytics.logEvent(bundle, "job_cancel");

        // Collect metrics for analytics
        statusBundle.putInt("page_count", 0);
        // user_cancel tells this outcome apart from fail in the shared bundle; the counts and
        // timings are logged the same way as in the other outcomes.
        statusBundle.putString("print_result", "user_cancel");
        statusBundle.putString("print_format", Analytics.normalizeJobState(jobResult.getPrintFormat()));
        statusBundle.putString("uri_scheme", jobResult.getUriScheme());
        statusBundle.putLong("elapsed_time_validate_job", jobResult.getValidateJobElapsedTime());
        statusBundle.putLong("elapsed_time_caps", jobResult.getCapsElapsedTime());
        statusBundle.putLong("elapsed_time_pdf_renderer", jobResult.getPdfRenderedElapsedTime());
        statusBundle.putLong("elapsed_time_data_delivery", jobResult.getDataDeliveryElapsedTime());
        activity.logJobCompletion(statusBundle, null);

        activity.setPrintEnabled(true);
    }

    @Override
    public void onQueue(final JobQueuedParams jobQueuedParams) {
        // Printer details are stored in statusBundle first, so they travel with the result metrics
        // that a later success, failure or cancel logs.
        final CalnolinPrinterInfo printerInfo = this.printerInfo;

        // Collect metrics for analytics
        statusBundle.putString("manufacturer", Analytics.getManufacturer2(printerInfo));
        statusBundle.putString("printer_model", Analytics.normalizeJobState(Analytics.describeModel(printerInfo)));
        statusBundle.putString("entry_type", "test");

        final int pageCount = jobQueuedParams.getPageCount();
        // The service is read through the activity's connection rather than from the printService
        // field. When it is unbound or has no default options, job_info is skipped, but
        // job_attempt below is still logged.
        CalnolinPrintService printService = (CalnolinPrintService)activity.serviceConnection.getService();
        final CalnolinJobOptions jobOptions = (printService != null) ? printService.core.getDefaultJobOptions() : null;
        if (jobOptions != null) {
            Bundle bundle = new Bundle();
            bundle.putString("manufacturer", Analytics.getManufacturer2(printerInfo));
            bundle.putString("printer_model", Analytics.normalizeJobState(Analytics.describeModel(printerInfo)));
            bundle.putString("job_id", activity.testJob.getJobId());

            // getValidSelection values are the current default options, not ones chosen for this
            // job. The media type id is translated through the Analytics.mediaTypeById table.
            int mediaType = jobOptions.getMediaType().getValidSelection();
            bundle.putString("media_type", (String) Analytics.mediaTypeById.get(mediaType));

            int printQuality = jobOptions.getPrintQuality().getValidSelection();
            // Quality 3 maps to draft, 5 to high, and every other value to normal.
            bundle.putString("print_quality", printQuality != 3 ? printQuality != 5 ? "normal" : "high" : "draft");

            bundle.putString("borderless", jobOptions.getBorderless().getValidSelection() ? "on" : "off");

            bundle.putString("prevent_print_scaling", !jobOptions.getPreventPrintScaling().getValidSelection() ? "off" : "on");

            bundle.putString("pin_printing", jobOptions.getPinPrinting().getValidSelection().toString());

            // An SSL requirement of 1 is logged as always; any other value is logged as
            // whenAvailable.
            bundle.putString("ssl_type", jobOptions.getSslRequired() != 1 ? "whenAvailable" : "always");

            bundle.putString("accounting_status", jobOptions.getAccounting().getValidSelection().toString());

            bundle.putString("characteristics", Analytics.describePrinter(printerInfo));
            bundle.putString("entry_type", "test");
            bundle.putString("network_type", PrinterIds.Type.LOCAL_NETWORK.toString());
            // The content type, media size, orientation, duplex mode and resolution are fixed
            // strings, not read from the job.
            bundle.putString("content_type", "document");
            bundle.putString("media_size", "iso_a4_210x297mm");

            // Color is reported when more than one color choice is available, so a list of one or
            // none counts as monochrome.
            bundle.putString("color_mode", jobOptions.getColor().getAvailable().size() > 1 ? "color" : "monochrome");
            bundle.putString("orientation", "portrait");
            bundle.putString("duplex_mode", "none");
            bundle.putString("job_resolution", "resolution-300-dpi");

            String printerId = activity.printerId.getLocalId();
            // manual_printer is "true" when StoredPrinterStore.findPrinter(2, localId) returns a
            // record, and "false" otherwise.
            bundle.putString("manual_printer", String.valueOf(new StoredPrinterStore(activity).findPrinter(2, printerId) !=null));
            // Counts above 1000 are logged as 1. For example, 1200 pages becomes 1 while 12 stays
            // 12; the same clamp applies to job_attempt below.
            bundle.putInt("page_count", pageCount > 1000 ? 1 : pageCount);
            bundle.putInt("copies_count", 1);
            bundle.putInt("secure_printing", printerInfo.isSslSupported() ? 1 : 0);

            activity.analytics.logEvent(bundle, "job_info");
        }

        final int attemptPageCount = jobQueuedParams.getPageCount();
        Bundle bundle = activity.createJobBundle();
        bundle.putInt("page_count", attemptPageCount > 1000 ? 1 : attemptPageCount);
        bundle.putInt("copies_count", 1);
        // The PDF producer and creator are not known here, so the normalized form of null is
        // logged for both.
        bundle.putString("pdf_producer", Analytics.normalizeJobState(null));
        bundle.putString("pdf_creator", Analytics.normalizeJobState(null));
        activity.analytics.logEvent(bundle, "job_attempt");
    }

    @Override
    public void onPinInfoAvailable(final String s) {
    }

    @Override
    public void onPinInfoMissing(final boolean pinInvalid, final PinPrintingListener pinPrintListener) {
        // Without a bound service nothing happens, and the listener is neither stored nor
        // answered.
        if (activity.serviceConnection != null && activity.serviceConnection.getService() != null) {
            CalnolinPrintService printService = (CalnolinPrintService)activity.serviceConnection.getService();
            String title = activity.modelName.getText().toString();
            // The listener is kept on the service, where code holding the service can reach it
            // later. The notification title is the model name shown on screen.
            printService.pinPrintingListener = pinPrintListener;
            CalnolinPrintService.showPrintingNotification(4, title);
        }
    }

    @Override
    public void onAccountingInfoAvailable(final String s, final String s1) {
    }

    @Override
    public void onAccountingInfoMissing(final boolean userRequired,
                                        final boolean idRequired, final PrinterAccountingListener accountingListener) {
        if (activity.serviceConnection != null && activity.serviceConnection.getService() != null) {
            CalnolinPrintService printService = (CalnolinPrintService)activity.serviceConnection.getService();
            String title = activity.modelName.getText().toString();
            // Same flow as the PIN case, using the accounting listener and notification kind 1.
            printService.accountingListener = accountingListener;
            CalnolinPrintService.showPrintingNotification(1, title);
        }
    }

    @Override
    public void onCertificateChange(byte[] bytes) {
        final CalnolinPrinterInfoActivity activity = this.activity;
        // nonEncrypted stays false unless null bytes arrive for a printer listed in the
        // NonEncryptedPrintersPrefFile preferences.
        boolean nonEncrypted = false;

        SharedPreferences prefs = activity.getSharedPreferences
                ("NonEncryptedPrintersPrefFile", Context.MODE_PRIVATE);

        //if it is non-secure printer, restart the test job without displaying dialogue to user
        if (bytes == null) {
            String printerId = activity.printerId.getLocalId();
            // The stored value is one string of printer local ids joined by a single separator
            // character. An absent or empty value means no printer is listed.
            String currentSet = prefs.getString("prefNonEncryptedPrinters", null);
            if (!TextUtils.isEmpty(currentSet)){
                String[] entries = currentSet.split("\b");
                // Matching is exact on whole entries, so an id that is only part of another entry
                // does not match.
                nonEncrypted = Arrays.asList(entries).contains(printerId);
            }

            if (nonEncrypted) {
                // A listed printer has its test job restarted with null and no dialog, and
                // isDialogShowing stays as it was.
                activity.testJob.restart(null);
                return;
            }
        }

        activity.isDialogShowing = false;
        // A finishing or destroyed activity cannot host a dialog, so in that case the change is
        // dropped without an answer.
        if (!activity.isFinishing() && !activity.isDestroyed()) {

            View dialogLayout = View.inflate(activity, R.layout.calnolin_generic_message_dialog, null);
            TextView alertMessage = (TextView) dialogLayout.findViewById(R.id.alert_message);

            // Null bytes mean an unencrypted connection, which gets a different request text from
            // a changed certificate.
            if (bytes == null)
                alertMessage.setText(R.string.not_encrypted_request);
            else
                alertMessage.setText(R.string.certificate_update_request);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setTitle(R.string.calnolin_app_name);
            // The dialog is non-cancelable, so only Accept or Reject closes it. Reject goes to
            // BadCertificateCancelListener along with this handler, and Accept hands the
            // certificate bytes to DialogClickHandler.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(R.string.reject, new BadCertificateCancelListener(activity, this));
            dialogBuilder.setPositiveButton(R.string.accept, new DialogClickHandler(activity, bytes, 1));
            dialogBuilder.show();
        }
    }
}
