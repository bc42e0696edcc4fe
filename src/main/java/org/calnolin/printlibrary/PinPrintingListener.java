package org.calnolin.printlibrary;

/**
 * Answer to a request for a job PIN: the PIN the user gave, or a cancel.
 */
public interface PinPrintingListener {
    void onPinInfo(String pin);

    void onCancelled();
}
