/*
 * Classifies a printer by the address that PrintServiceUtil.getIp extracts from its local id. An
 * empty address gives UNKNOWN, a MAC-shaped address gives WIFI_DIRECT, and anything else,
 * including urn:uuid: values, gives LOCAL_NETWORK. getType never returns BLE.
 */
package org.calnolin.printlibrary;

import android.print.PrinterId;
import android.text.TextUtils;

import java.util.regex.Pattern;

import org.calnolin.common.PrintServiceUtil;

public final class PrinterIds {

    /**
     * Matches six hex pairs joined by colons or hyphens, such as AA:BB:CC:DD:EE:FF. Each separator
     * is checked on its own, so mixed separators like AA:BB-CC:DD-EE:FF also match.
     */
    public static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");

    public static Type getType(final PrinterId printerId) {
        // A null PrinterId has no local id to inspect, so it is reported as UNKNOWN.
        if (printerId == null) {
            return Type.UNKNOWN;
        }

        return getType(printerId.getLocalId());
    }

    public static Type getType(final String localId) {
        final String ip = PrintServiceUtil.getIp(localId);
        if (TextUtils.isEmpty(ip)) {
            return Type.UNKNOWN;
        } else if (ip.startsWith("urn:uuid:")) {
            return Type.LOCAL_NETWORK;
        } else if (MAC_ADDRESS_PATTERN.matcher(ip).matches()) {
            return Type.WIFI_DIRECT;
        } else {
            return Type.LOCAL_NETWORK;
        }
    }

    public enum Type {
        LOCAL_NETWORK("localNetwork"),
        WIFI_DIRECT("wifiDirect"),
        BLE("bluetooth"),
        UNKNOWN("unknown");

        public final String label;

        Type(final String label) {
            this.label = label;
        }

        /**
         * Prints the short label, so WIFI_DIRECT prints as wifiDirect.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
