/*
 * Runs once a service binding completes, with kind choosing the target. A kind of 0 stores the
 * print service on an AddPrinterDialog, and any other value drives a CredentialsActivity. For the
 * activity, it takes the print service from the activity's binder and finishes when there is no
 * authentication listener or no intent action. Otherwise it shows the auth dialog or builds a
 * credentials dialog, depending on the intent action.
 */
package app.ui2;

import android.content.Intent;
import android.print.PrinterId;

import org.calnolin.printplugin.AddPrinterDialog;
import org.calnolin.printplugin.CredentialsActivity;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.util.ServiceBinding;

public final class ServiceBindCallback implements ServiceBinding.BindListener {
    public final int kind;
    /**
     * Cast to AddPrinterDialog or CredentialsActivity depending on kind, so the two must match or
     * onBound throws ClassCastException.
     */
    public final Object target;

    public ServiceBindCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBound(Object service) {
        switch (kind) {
            case 0:
                ((AddPrinterDialog) target).service = (CalnolinPrintService) service;
                return;
            default:
                CredentialsActivity activity = (CredentialsActivity) target;
                CalnolinPrintService printService = (CalnolinPrintService) service;
                CalnolinPrintService bound;
                PrinterAuthHandler authHandler;

                bound = (CalnolinPrintService) activity.serviceBinder.getService();
                authHandler = bound.authenticationListener;
                if (authHandler == null) {
                    activity.finish();
                    return;
                }
                else {
                    Intent intent = activity.getIntent();
                    // Checked first because a switch on a null String throws NullPointerException.
                    if (intent == null || (intent.getAction() == null)) {
                        activity.finish();
                        return;
                    }

                    switch (intent.getAction()) {
                        case "org.calnolin.printplugin.AUTHENTICATE_REQUEST":
                            authHandler.showAuthDialog(activity);
                            return;
                        // Builds a CredentialsDialog from the listener's printer, its stored
                        // credentials and a callback that carries the EXTRA_AUTH_TYPE extra; the
                        // activity is not finished on this path.
                        case "org.calnolin.printplugin.CAPABILITIES_DISCOVERED": {
                            String extraString = intent.getStringExtra("EXTRA_AUTH_TYPE");
                            PrinterId localPrinterId = authHandler.printerInfo.getId();
                            String localPrinterName = authHandler.getPrinterName();

                            authHandler.authDialog = new CredentialsDialog(activity, authHandler.printerInfo,
                                    authHandler.credentialStore.getCredentials(localPrinterId),

                                    localPrinterName, new CredentialsCallback(authHandler,
                                            localPrinterId, extraString, activity));
                            break;
                        }
                        default:
                            activity.finish();
                            return;
                    }
                }
                return;
        }
    }
}
