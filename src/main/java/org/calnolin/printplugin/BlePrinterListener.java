package org.calnolin.printplugin;

import org.calnolin.printlibrary.BleConnectionListener;

/**
 * Does nothing when a BLE printer becomes available.
 */
public final class BlePrinterListener implements BleConnectionListener {
    @Override
    public final void onBlePrinterAvailable() {
    }
}
