/*
 * Holds a printer that the user entered by address, with an optional display name. It converts to
 * and from the one-line "address|name" form used for storage, and into the PrinterInfo a print
 * service reports. Equality and hashing use both fields, so the same address with a different name
 * is a different value.
 */
package org.calnolin.printplugin;

import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.text.TextUtils;

import org.calnolin.common.PrintServiceUtil;

public class ManualPrinter {
    private final String address;
    private final String name;

    public ManualPrinter(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * For name "Office" this gives "Office: " plus PrintServiceUtil.getIp(address); a null or
     * empty name gives just that result.
     */
    public String getFullName() {
        String ret = PrintServiceUtil.getIp(address);

        if (!TextUtils.isEmpty(name)) {
            ret = name + ": " + ret;
        }

        return ret;
    }

    public PrinterInfo toPrinterInfo(PrintService printService) {
        String name = getFullName();
        // The printer ID comes from the raw address rather than the display name, so renaming
        // keeps the same ID, and the full address becomes the description.
        return new PrinterInfo.Builder(printService.generatePrinterId(address), name,
                PrinterInfo.STATUS_IDLE).setDescription(address).build();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", address=" + address + "}";
    }


    @Override
    public boolean equals(Object object) {
        boolean ret = true;

        if (this == object) {
            ret = true;
        } else if (object == null) {
            ret = false;
        } else if (getClass() != object.getClass()) {
            ret = false;
        } else {
            ManualPrinter other = (ManualPrinter) object;

            if (!TextUtils.equals(name, other.name)) {
                ret = false;
            } else if (!TextUtils.equals(address, other.address)) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 1; for example, both null gives 31 * (31 + 1) + 1 = 993.
        return 31 * (31 + ((name != null) ? name.hashCode() : 1))
                + ((address != null) ? address.hashCode() : 1);
    }

    static ManualPrinter fromLine(String line) {
        ManualPrinter ret = null;

        // The limit of 2 splits at the first '|' only, so "host|a|b" gives address "host" and name
        // "a|b".
        String[] parts = line.split("\\|", 2);
        // split always returns at least one element, so this branch is always taken; a blank
        // address is what makes the method return null.
        if (parts.length >= 1) {
            String address = parts[0].trim();
            if (!TextUtils.isEmpty(address)) {
                String name = "";
                if (parts.length > 1) {
                    // Unlike the address, the name is not trimmed, so surrounding spaces are kept.
                    name = parts[1];
                }

                ret = new ManualPrinter(address, name);
            }
        }

        return ret;
    }

    String toLine() {
        // A null name is written as empty, so reading the line back gives name "", which equals
        // treats as different from null.
        return address + "|" + ((name != null) ? name : "");
    }
}
