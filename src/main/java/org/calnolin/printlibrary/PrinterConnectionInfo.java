package org.calnolin.printlibrary;

import android.net.Uri;
import android.print.PrinterId;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.calnolin.common.PrintServiceUtil;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class PrinterConnectionInfo {

    private final String accessToken;
    private final String address;
    private final PrinterId printerId;
    private final ArrayList<Uri> uris;
    private final int port;

    // Only address is marked non-null. Here, printerId, accessToken and uris may all be null. The
    // port is the one the address gives.
    public PrinterConnectionInfo(@NonNull String address, PrinterId printerId, String accessToken, ArrayList<Uri> uris) {
        this(address, PrintServiceUtil.getPort(address), printerId, accessToken, uris);
    }

    /**
     * port is -1 when the address gives none.
     */
    public PrinterConnectionInfo(@NonNull String address, int port, PrinterId printerId, String accessToken, ArrayList<Uri> uris) {
        this.address = address;
        this.port = port;
        this.printerId = printerId;
        this.accessToken = accessToken;
        this.uris = uris;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getAddress() {
        return address;
    }

    public final int getPort() {
        return port;
    }

    public final PrinterId getPrinterId() {
        return printerId;
    }

    public final ArrayList<Uri> getUris() {
        return uris;
    }
}
