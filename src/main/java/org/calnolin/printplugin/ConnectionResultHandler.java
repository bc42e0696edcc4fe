/*
 * Reacts to the outcome of connecting to a printer for the printer info screen. On success it
 * stores the connection on the activity, creates a PrinterInfoHandler to receive the printer's
 * description, asks the service core for that description and arms a status timeout on the
 * activity's UI handler. On failure it makes the same status call that the timeout ends with. The
 * timeout re-arms itself while this printer's credentials dialog is showing.
 */
package org.calnolin.printplugin;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.print.PrinterId;

import androidx.preference.PreferenceManager;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

import app.ui2.CredentialsDialog;
import app.ui2.PrinterAuthHandler;

public final class ConnectionResultHandler implements CloudPrinterConnection.ConnectionCallback {
    public final CalnolinPrinterInfoActivity activity;
    public final CalnolinPrintService printService;

    public ConnectionResultHandler(CalnolinPrinterInfoActivity activity, CalnolinPrintService printService) {
        this.activity = activity;
        this.printService = printService;
    }

    @Override
    public void onConnected(PrinterConnectionInfo connectionInfo) {
        CalnolinPrinterInfoActivity activity = this.activity;
        activity.connectionInfo = connectionInfo;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        CalnolinPrintService service = this.printService;
        final CalnolinJobOptions defaultJobOptions = service.core.getDefaultJobOptions();

        // The job-originating user from the default preferences wins, and the library's default
        // job options supply the fallback. The chosen user is later passed by PrinterInfoHandler
        // to the printer status tracker it starts.
        String requestingUser = preferences.getString(activity.getString(R.string.calnolin_preference_key__job_originating_user),
                defaultJobOptions.getRequestingUser());
        activity.capabilitiesRequest = new PrinterInfoHandler(activity, service, requestingUser);

        Timber.d("requestPrinterInfo called from CalnolinPrinterInfoActivity");
        service.core.requestPrinterInfo(activity.connectionInfo, activity.capabilitiesRequest);
        // Drops every pending callback on the UI handler, so an earlier timeout cannot fire beside
        // the new one.
        activity.uiHandler.removeCallbacksAndMessages(null);
        activity.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Keep waiting while a credentials dialog for this printer is on screen
                PrinterAuthHandler authHandler = printService.authenticationListener;
                PrinterId printerId = activity.printerId;
                boolean isAuthDialogOpen = false;
                if (printerId != null) {
                    CredentialsDialog credentialsDialog = authHandler.authDialog;
                    if (credentialsDialog != null) {
                        Dialog dialog = credentialsDialog.dialog;
                        // equals(null) is false, so a hidden or absent dialog, or one for another
                        // printer, counts as closed.
                        isAuthDialogOpen = printerId.equals(dialog != null && dialog.isShowing()
                                ? credentialsDialog.printerInfo.getId() : null);
                    }
                }
                if (isAuthDialogOpen) {
                    activity.uiHandler.postDelayed(this, activity.statusTimeoutMs);
                } else {
                    CalnolinPrinterInfoActivity.updateStatusVisibility(activity, true);
                }
            }
        }, activity.statusTimeoutMs);

    }

    @Override
    public void onFailed() {
        CalnolinPrinterInfoActivity activity = this.activity;
        CalnolinPrinterInfoActivity.updateStatusVisibility(activity, true);
    }
}
