package org.calnolin.printlibrary;

/**
 * Interface provided by the client application to receive status updates from the Calnolin Print Service
 */

public interface PrintStatusListener {

    /**
     * Page count, file extension and finishings of the queued job.
     */
    void onQueue(JobQueuedParams params);

    void onStart();

    void onFail(CalnolinJobResult result);

    void onCancel(CalnolinJobResult result);

    void onSuccess(CalnolinJobResult result);

    void onBlock(String[] reasonStrings);

    void onUnblock();

    void confirmPrintWithoutDuplex(ConfirmationListener listener);

    void confirmPrintWithoutFinishing(ConfirmationListener listener);

    default void confirmPrintWithoutSsl(ConfirmationListener listener) {
    }

    default void confirmAuthenticationWithoutSsl(ConfirmationListener listener) {
    }

    /**
     * The printer's certificate changed (the new one), or a printer with a stored certificate now
     * answers without encryption (null).
     */
    void onCertificateChange(byte[] certificate);

    void onPinInfoAvailable(String pin);

    /**
     * mandated: the printer requires a PIN.
     */
    void onPinInfoMissing(boolean mandated, PinPrintingListener listener);

    void onAccountingInfoAvailable(String accountingId, String accountingUser);

    /**
     * The two flags say which of user name and account ID the printer requires.
     */
    void onAccountingInfoMissing(boolean usernameRequired, boolean accountIdRequired, PrinterAccountingListener listener);

}
