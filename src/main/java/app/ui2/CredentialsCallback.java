/*
 * Receives the outcome of a credentials dialog for one printer. On acceptance it saves the
 * credentials through PrinterAuthHandler and records the printer on that handler. On either
 * outcome it closes the hosting CredentialsActivity.
 */
package app.ui2;

import android.app.Activity;
import android.print.PrinterId;

import org.calnolin.printlibrary.Credentials;
import org.calnolin.printplugin.CredentialsActivity;

public final class CredentialsCallback implements CredentialsDialog.CredentialsListener {
    public final Activity activity;
    public final PrinterAuthHandler owner;
    public final PrinterId printerId;
    public final String userName;

    public CredentialsCallback(PrinterAuthHandler printerAuthHandler, PrinterId printerId, String userName, CredentialsActivity credentialsActivity) {
        this.owner = printerAuthHandler;
        this.printerId = printerId;
        this.userName = userName;
        this.activity = credentialsActivity;
    }

    /**
     * The remember flag goes to saveCredentials unchanged. Afterwards the handler's
     * pendingPrinterId and authType are set, with authType taking the userName given to the
     * constructor.
     */
    @Override // app.ui2.CredentialsDialog.CredentialsListener
    public final void onAccepted(Credentials credentials, boolean remember) {
        PrinterAuthHandler printerAuthHandler = this.owner;
        PrinterId printerId = this.printerId;
        PrinterAuthHandler.saveCredentials(printerAuthHandler, printerId, credentials, remember);
        printerAuthHandler.pendingPrinterId = printerId;
        printerAuthHandler.authType = this.userName;
        Activity activity = this.activity;
        if (activity instanceof CredentialsActivity) {
            activity.finish();
        }
    }

    /**
     * Nothing is saved and the handler is left unchanged; only the activity is closed.
     */
    @Override // app.ui2.CredentialsDialog.CredentialsListener
    public final void onRejected() {
        Activity activity = this.activity;
        if (activity instanceof CredentialsActivity) {
            activity.finish();
        }
    }
}
