package org.calnolin.printplugin;

import android.print.PrinterInfo;

import org.calnolin.printplugin.fragments.PrinterListFragment;

/**
 * One printer row of the home screen's list. type is 0 for a private cloud printer, 1 for a Wi-Fi
 * printer and 2 for a Wi-Fi Direct printer.
 */
public final class PrinterEntry implements PrinterListFragment.PrinterItem {
    public final String address;
    public final String name;
    public final String location;
    public final PrinterInfo printerInfo;
    public final int type;

    public PrinterEntry(String address, String name, String location, PrinterInfo printerInfo, int type) {
        this.address = address;
        this.name = name;
        this.location = location;
        this.printerInfo = printerInfo;
        this.type = type;
    }

    @Override
    public int getPrinterId() {
        return printerInfo.getId().getLocalId().hashCode();
    }
}
