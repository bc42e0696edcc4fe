package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.Credentials;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.PrinterAuthenticationListener;

import timber.log.Timber;

/**
 * Show a dialog to prompt the user for the username/password credentials they want to use for a
 * printer.
 */
final class CredentialsAuthenticator implements PrinterAuthenticationListener {
    /**
     * Set to null when dismissed, so at most one credentials dialog is tracked at a time.
     */
    CredentialsDialog authDialog;
    private CredentialsStore credentialsStore;
    private AlertDialog progressDialog;
    private List<PrinterId> knownPrinters;
    /**
     * pendingPrinter and pendingAuthType record the last auth request; a later capabilities
     * callback with the same pair is ignored.
     */
    private PrinterId pendingPrinter;
    private String pendingAuthType;
    private CalnolinPrintService service;
    Handler mainHandler;
    CalnolinCore printCore;

    protected CredentialsAuthenticator(CalnolinPrintService service) {
        this.service = service;
        this.printCore = this.service.core;
        credentialsStore = new CredentialsStore(service);
        knownPrinters = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Entry point for auth requests once any API 23 delay has passed. Every path either calls
     * setPrinterCredentials or shows a dialog whose callbacks do, so the request never stays
     * without a reply.
     */
    private void handleAuthRequest(final PrinterId printerId, final String authType,
                                   final Credentials request) {
        Credentials cached = credentialsStore.getCredentials(printerId);
        Timber.d("onAuthenticationRequest for %s authType=%s with prior creds=%s and cached=%s",
                printerId, authType, request, cached);
        // If the request is exactly the same as the previous request, throw away the cache
        // as probably not valid
        if (cached.equals(request)) {
            // The local cached still holds the removed value, but the retry below needs an empty
            // request, so equal, non-empty credentials are not retried.
            credentialsStore.removeCredentials(printerId);
        }

        pendingPrinter = printerId;
        pendingAuthType = authType;

        // Only digest and basic prompt the user. authType must not be null here.
        if (authType.equals("digest")
                || authType.equals("basic")) {
            if (!cached.isEmpty() && request.isEmpty()) {
                // No credentials were sent yet, so try the cached ones
                printCore.setPrinterCredentials(printerId, cached);
                return;
            }
            // Without an active connection no dialog is shown; empty credentials are sent so the
            // request still gets an answer.
            if (!hasActiveConnection(printerId)) {
                printCore.setPrinterCredentials(printerId, Credentials.EMPTY);
                return;
            }
            PrinterInfo printerInfo = service.getPrinterInfo(printerId);
            if (printerInfo == null) {
                // it's not a complete dealbreaker to not have this, so either a mock, or we
                // shouldn't cause the auth request to hang on this band-aid solution.
                // Caveat is that the popup may not look as nice.
                printerInfo = new PrinterInfo.Builder(
                        printerId, printerId.getLocalId(), PrinterInfo.STATUS_IDLE).build();
            }
            // A non-empty request means credentials were already sent and rejected.
            if (!request.isEmpty()) {
                Toast.makeText(service, R.string.calnolin_credentials_not_accepted,
                        Toast.LENGTH_SHORT).show();
            }
            // Show a dialog to prompt the user for printer credentials
            dismissAuthDialog();
            // Any earlier dialog is dismissed first, so only one prompt is open at a time.
            authDialog = new CredentialsDialog(service, printerInfo, request, new CredentialsDialog.CredentialsCallback() {
                @Override
                public void onCancel() {
                    // No credentials to return, just a way to cancel out of the print job nicely.
                    printCore.setPrinterCredentials(printerId, Credentials.EMPTY);
                }

                @Override
                public void onSubmit(Credentials credentials, boolean save) {
                    if (save) {
                        // Saved credentials are stored as a string under the printer's local id.
                        // Submitting without save drops any earlier saved value.
                        credentialsStore.preferences.edit()
                                .putString(printerId.getLocalId(), credentials.toString())
                                .apply();
                    } else {
                        credentialsStore.removeCredentials(printerId);
                    }
                    service.core.setPrinterCredentials(printerId, credentials);
                }
            });
        } else {
            // Unsupported authentication type. Provide empty credentials, and we'll see what happens.
            Credentials creds = new Credentials(
                    printCore.getDefaultJobOptions().getRequestingUser(), "");
            // Other auth types get the default requesting user with an empty password.
            printCore.setPrinterCredentials(printerId, creds);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A connection counts as active if the printer is tracked by discovery, has an active print
     * job, or shares an IP with any known printer id.
     */
    private boolean hasActiveConnection(PrinterId printerId) {
        if (isTrackedPrinter(printerId)) {
            return true;
        }
        boolean hasPrintJob = false;
        for (PrintJob printJob : service.getActivePrintJobs()) {
            if (printJob.getInfo().getPrinterId().equals(printerId)) {
                hasPrintJob = true;
                break;
            }
        }
        if (hasPrintJob) {
            return true;
        }
        // If we're printing *or* discovered the printer by another service record
        String ipAddress = PrintServiceUtil.getIp(printerId.getLocalId());
        for (PrinterId knownId : knownPrinters) {
            String otherIp = PrintServiceUtil.getIp(knownId.getLocalId());
            if (otherIp.equals(ipAddress)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTrackedPrinter(PrinterId id) {
        PrinterDiscoverySession session = service.discoverySession;
        if (session != null) {
            for (PrinterId printerId : session.getTrackedPrinters()) {
                if (printerId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void dismissAuthDialog() {
        if (authDialog != null) {
            authDialog.dismissDialog();
            authDialog = null;
        }
    }

    /**
     * The list keeps duplicates and remove() drops only the first match, so each add needs its own
     * remove.
     */
    final public void addKnownPrinter(PrinterId printerId) {
        knownPrinters.add(printerId);
    }

    final public void removeKnownPrinter(PrinterId printerId) {
        knownPrinters.remove(printerId);
    }

    @Override
    public final void onAuthenticationRequest(final PrinterId printerId, final String authType,
                                              final Credentials passwordAuth) {
        // The 10 s delay applies only on API 23 and only to printers tracked by the current
        // discovery session.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && isTrackedPrinter(printerId)) {
            // On Android 6.0, show a progress dialog and wait before handling auth requests
            // for tracked printers.
            dismissProgressDialog();
            View progressLayout = LayoutInflater.from(service)
                    .inflate(R.layout.calnolin_progress_dialog, null);
            progressDialog = new AlertDialog.Builder(service)
                    .setView(progressLayout)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Clears every pending callback on this handler, including the delayed
                            // handling below, before replying with empty credentials.
                            mainHandler.removeCallbacksAndMessages(null);
                            printCore.setPrinterCredentials(printerId, Credentials.EMPTY);
                        }
                    }).create();
            // A service has no activity window, so the dialog needs the window type set here
            // before show().
            CalnolinApplication.setOverlayWindowType(service, progressDialog.getWindow());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Posted to the main looper, so the auth request is handled on the main thread 10000
            // ms (10 s) later.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    handleAuthRequest(printerId, authType, passwordAuth);
                }
            }, 10000);
        } else {
            handleAuthRequest(printerId, authType, passwordAuth);
        }
    }

    @Override
    public final void onPrinterCapabilitiesDiscovered(final PrinterInfo printer, final String authType) {
        Timber.d("onPrinterCapabilitiesDiscovered for %s authType=%s", printer.getId(), authType);
        PrinterId printerId = printer.getId();

        // A match needs a non-null authType equal to the pending one for the same printer.
        boolean hasPendingAuth =
                pendingPrinter != null && authType != null &&
                        pendingPrinter.equals(printerId) && TextUtils.equals(pendingAuthType, authType);
        if (hasPendingAuth) {
            // We got the auth results for a pending authentication request, so we can bail now.
            return;
        }

        // Note that this block is for a completely separate discovery auth
        if (hasActiveConnection(printerId) && authType != null
                && (authType.equals("digest")
                || authType.equals("basic"))) {
            Credentials creds = credentialsStore.getCredentials(printerId);
            if (creds.isEmpty()) {
                // Dismiss any previous credentials dialog before showing a new one
                dismissAuthDialog();
                // Having no cached credentials here doesn't necessarily mean there won't be
                // an issue. It's possible to have intermittent changes as caches change
                // from a lack of credentials to having them, and printer doesn't accept
                // those credentials even though others do.
                authDialog = new CredentialsDialog(service,
                        printer, creds, new CredentialsDialog.CredentialsCallback() {
                    @Override
                    public void onCancel() {
                        // No-op here, not present in print job
                    }

                    @Override
                    public void onSubmit(Credentials credentials, boolean save) {
                        if (save) {
                            credentialsStore.preferences.edit()
                                    .putString(
                                            printer.getId().getLocalId(),
                                            credentials.toString())
                                    .apply();
                        } else {
                            credentialsStore.removeCredentials(printer.getId());
                        }
                        service.core.setPrinterCredentials(printer.getId(), credentials);
                        // Recording the pair here makes the next capabilities callback for this
                        // printer and type return early instead of opening another dialog.
                        pendingPrinter = printer.getId();
                        pendingAuthType = authType;
                    }
                });

            } else {
                service.core.setPrinterCredentials(printerId, creds);
            }
        }
    }
}
