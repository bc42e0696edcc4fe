package app.ui2;

import android.print.PrinterInfo;

import app.printui.PrinterListFragment;

/**
 * A printer row of the home list (view type 0). The type is how it was found: 0 stored, 1 local
 * network (its address is shown), 2 Wi-Fi Direct, 3 BLE, with its distance and the links it is
 * also available on (availability[0] WLAN, availability[1] Wi-Fi Direct).
 */
public final class PrinterItem implements PrinterListFragment.ListItem {
    public final PrinterInfo printerInfo;
    public final String name;
    public final String address;
    public final String location;
    public final int type;
    public double distance;
    public boolean[] availability;

    public PrinterItem(String address, String name, String location, PrinterInfo printerInfo, int type) {
        this.printerInfo = printerInfo;
        this.name = name;
        this.address = address;
        this.location = location;
        this.type = type;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
