package org.calnolin.printlibrary;

/**
 * Interface provided by the client application to hear of printers found by BLE beacons.
 */
public interface BleConnectionListener {
    void onBlePrinterAvailable();
}
