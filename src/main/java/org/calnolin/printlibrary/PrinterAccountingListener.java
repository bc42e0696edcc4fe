package org.calnolin.printlibrary;

/**
 * Answer to a request for accounting information: the account id and user, or a cancel.
 */
public interface PrinterAccountingListener {
    void onAccountInfo(String accountingId, String accountingUser);

    void onCancelled();
}
