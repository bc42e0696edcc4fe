package org.calnolin.printplugin;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printlibrary.Credentials;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.PrinterAuthenticationListener;

/**
 * Handles authentication requests from printers. Can create instances of the CredentialsDialog
 * when necessary to gather credentials from the user.
 */
class Authenticator implements PrinterAuthenticationListener {

  private static final String LOG_TAG = Authenticator.class.getSimpleName();

  /**
   * Stores credentials entered by the user and retrieves those for printers where the user has
   * indicated those credentials should be remembered.
   */
  private CredentialsStore mStore;

  /**
   * Entry point to the Android Print Service infrastructure.
   */
  private CalnolinPrintService mService;

  /**
   * Dialog shown to the user when credentials are needed. Null if there is no dialog showing.
   */
  private CredentialsDialog mAuthDialog;

  /**
   * List of printers currently or recently interacted with by the user.
   */
  private List<PrinterId> mImportantPrinters;

  /**
   * Last printer for which credentials were requested.
   */
  private PrinterId mLastPrinterId;

  /**
   * Last authType for which credentials were requested.
   */
  private String mLastAuthType;

  /**
   * Creates a new Authenticator associated with {@code service}.
   *
   * @param service service Entry point to the Android Print Service infrastructure.
   */
  public Authenticator(CalnolinPrintService service) {
    mService = service;
    mStore = new CredentialsStore(service);
    mImportantPrinters = new ArrayList<PrinterId>();
  }

  /**
   * Adds a printer to the list of printers considered important to the user. Important printers
   * are those interacted with recently or currently displayed to the user as available for print
   * jobs.
   *
   * @param printerId Printer to add.
   */
  public void addImportantPrinter(PrinterId printerId) {
    // Duplicates are allowed, and each removal drops only one entry, so a printer added twice must
    // be removed twice.
    mImportantPrinters.add(printerId);
  }

  /**
   * Removes a printer from the list of printers considered important to the user. Important
   * printers are those interacted with recently or currently displayed to the user as available
   * for print jobs.
   *
   * @param printerId Printer to remove.
   */
  public void removeImportantPrinter(PrinterId printerId) {
    mImportantPrinters.remove(printerId);
  }

  /**
   * Indicates if this authenticator is currently asking the user for credentials for a printer.
   *
   * @param printerId Printer to test.
   * @return true if the credentials dialog is showing for the printer, false otherwise.
   */
  public boolean isRequestingCredentials(PrinterId printerId) {
    // True only while a dialog exists, is showing and belongs to printerId; getPrinterId() returns
    // null once the dialog is closed.
    return printerId != null && mAuthDialog != null ?
        printerId.equals(mAuthDialog.getPrinterId()) : false;
  }

  /**
   * Listens to the discovery of details about a printer. Ensures that if the printer has
   * requested credentials, the credentials are provided.
   */
  @Override
  public void onPrinterCapabilitiesDiscovered(final PrinterInfo printerInfo, final String authType) {
    Log.d(LOG_TAG, "onPrinterCapabilitiesDiscovered for " + printerInfo.getId() + " with " +
        "authType " + authType);

    final PrinterId printerId = printerInfo.getId();

    // Don't ask again if the same printer asks for the same authType of credentials as before.
    if (!samePrinterSelected(printerId, authType) && isImportantPrinter(printerId) &&
        ("digest".equals(authType) || "basic".equals(authType))) {
      Credentials credentials = mStore.getCredentials(printerId);

      // With nothing stored, the user is prompted; otherwise the stored credentials are sent
      // without prompting.
      if (credentials.isEmpty()) {
        dismissDialog();

        mAuthDialog = new CredentialsDialog(mService, printerInfo, credentials,
            new CredentialsDialog.OnCredentialsListener() {

              @Override
              public void onCredentials(Credentials newCredentials, boolean rememberMe) {
                deliverCredentials(printerId, newCredentials, rememberMe);

                // Recorded only when the user submits; after a rejection the same printer can be
                // prompted again.
                mLastPrinterId = printerId;
                mLastAuthType = authType;
              }

              @Override
              public void onReject() {
              }
            });
      } else {
        CalnolinCore.setPrinterCredentials(printerId, credentials);
      }
    }
  }

  /**
   * Determines if a printer is on the list of important printers. Important printers are those
   * interacted with recently or currently displayed to the user as available for print
   * jobs.
   *
   * @param printerId Printer to test for importance.
   * @return true if the printer is on the list of important printers.
   */
  private boolean isImportantPrinter(PrinterId printerId) {
    // A printer counts as important if the current discovery session tracks it, an active job
    // targets it, or it was added explicitly.
    PrinterDiscoverySession session = mService.getCurrentDiscoverySession();

    if (session != null) {
      for (PrinterId tracked : session.getTrackedPrinters()) {
        if (tracked.equals(printerId)) {
          return true;
        }
      }
    }

    for (PrintJob job : mService.getActivePrintJobs()) {
      if (job.getInfo().getPrinterId().equals(printerId)) {
        return true;
      }
    }

    return mImportantPrinters.contains(printerId);
  }

  /**
   * Delivers credentials for use on future requests to a printer.
   *
   * @param printerId    Printer to authenticate to
   * @param credentials  Credentials for the authentication.
   * @param storedOnDisk Indicates if the credentials should be stored for later use.
   */
  private void deliverCredentials(PrinterId printerId, Credentials credentials,
                                  boolean storedOnDisk) {
    // Declining "remember me" also erases any credentials already stored for this printer.
    if (storedOnDisk) {
      mStore.setCredentials(printerId, credentials);
    } else {
      mStore.removeCredentials(printerId);
    }

    CalnolinCore.setPrinterCredentials(printerId, credentials);
  }

  /**
   * Called when the print service has to provide credentials for a printer.
   * Displays the credentials dialog as needed, prompting the user to enter a username and a
   * password.
   *
   * @param printerId Printer needing authentication.
   * @param authType  Printer's type of authentication.
   * @param lastCred  Last credential tested on this printer.
   */
  @Override
  public void onAuthenticationRequest(PrinterId printerId, String authType,
                                      Credentials lastCred) {
    Credentials credentials = mStore.getCredentials(printerId);

    Log.d(LOG_TAG, "onAuthenticationRequest for " + printerId + " with authType " + authType +
        " and prior creds " + lastCred + " and cached creds " + credentials);

    // If credentials have already been used unsuccessfully remove them from storage
    if (credentials.equals(lastCred)) {
      mStore.removeCredentials(printerId);
    }

    mLastPrinterId = printerId;
    mLastAuthType = authType;

    // Other auth types get the requesting user's name with an empty password, and no prompt.
    if (!authType.equals("digest") && !authType.equals("basic")) {
      Credentials authuserCred =
          new Credentials(CalnolinCore.getDefaultJobOptions().getRequestingUser(), "");

      CalnolinCore.setPrinterCredentials(printerId, authuserCred);
    } else if (!credentials.isEmpty() && lastCred.isEmpty()) {
      // Cached creds
      CalnolinCore.setPrinterCredentials(printerId, credentials);
    } else if (!isImportantPrinter(printerId)) {
      // Don't prompt for authentication if the printer is not the one the user is interacting
      // with.
      CalnolinCore.setPrinterCredentials(printerId, Credentials.Empty);
    } else {
      PrinterInfo printerInfo = mService.getPrinterInfo(printerId);

      // The service may not know this printer; a minimal info is built, using the local id as its
      // name, so the dialog still has a title.
      if (printerInfo == null) {
        printerInfo = new PrinterInfo.Builder(printerId, printerId.getLocalId(),
            PrinterInfo.STATUS_IDLE).build();
      }

      // A non-empty last attempt means those credentials were refused.
      if (!lastCred.isEmpty()) {
        Toast.makeText(mService, R.string.calnolin_credentials_not_accepted,
            Toast.LENGTH_SHORT).show();
      }

      // Only one dialog is kept. Dismissing the old one fires its dismiss listener, which reports
      // a rejection for its printer.
      dismissDialog();

      mAuthDialog = new CredentialsDialog(mService, printerInfo, lastCred,
          new CredentialsDialog.OnCredentialsListener() {

            @Override
            public void onCredentials(Credentials newCredentials, boolean rememberMe) {
              deliverCredentials(printerId, newCredentials, rememberMe);
            }

            @Override
            public void onReject() {
              CalnolinCore.setPrinterCredentials(printerId, Credentials.Empty);
            }
          });
    }
  }

  /**
   * Determines if a particular printer and authentication method are identical to the last
   * printer and authentication method for which credentials were requested.
   *
   * @param printerId printer to determined if it is the last printer.
   * @param authType  authentication method to determine if it's used on the last printer.
   * @return true if the same printer with the same login format was the last printer.
   */
  private boolean samePrinterSelected(PrinterId printerId, String authType) {
    // False when nothing has been requested yet or when authType is null.
    return mLastPrinterId == null || authType == null ? false :
        mLastPrinterId.equals(printerId) && TextUtils.equals(mLastAuthType, authType);
  }

  /**
   * Dismisses the active credentials dialog.
   */
  public void dismissDialog() {
    if (mAuthDialog != null) {
      mAuthDialog.dismissDialog();
      mAuthDialog = null;
    }
  }
}
