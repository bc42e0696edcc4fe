package org.calnolin.printlibrary;

/**
 * Interface provided by the client application to receive status updates from the Calnolin Print Service
 */

public interface PrintStatusListener {

    /**
     * jobId may be null; the test job passes null.
     */
    void onQueue(int queuePosition, String jobId);

    void onStart();

    void onFail(CalnolinJobResult result);

    void onCancel(CalnolinJobResult result);

    void onSuccess(CalnolinJobResult result);

    void onBlock(String[] reasonStrings);

    void onUnblock();

    void confirmPrintWithoutDuplex(ConfirmationListener listener);

    void confirmPrintWithoutFinishing(ConfirmationListener listener);

    void confirmPrintWithoutSsl(ConfirmationListener listener);

    void confirmAuthenticationWithoutSsl(ConfirmationListener listener);

    /**
     * The two flags say which of user name and account ID the printer requires.
     */
    void onAccountingInfoMissing(boolean usernameRequired, boolean accountIdRequired, PrinterAccountingListener listener);

}
