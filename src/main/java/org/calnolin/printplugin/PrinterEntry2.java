/*
 * Models one printer as an address, an optional name, an integer type and a map of string extras,
 * and turns it into an Android PrinterInfo for the print framework. serialize writes the fields as
 * pipe-separated text, with the extras in Map.toString form. parse reads that text back into a new
 * entry. equals and hashCode compare all four fields.
 */
package org.calnolin.printplugin;

import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.calnolin.common.PrintServiceUtil;

public final class PrinterEntry2 {

    final String address;
    String name;
    final int type;
    /**
     * This map can be changed through putExtra, which returns this so that calls can be chained.
     */
    private Map<String, String> extras = new HashMap<>();

    public PrinterEntry2(String address, String name, int type) {
        this.address = address;
        this.name = name;
        this.type = type;
    }

    public final String getDisplayName() {
        final String ip = PrintServiceUtil.getIp(address);
        // An empty or null name falls back to PrintServiceUtil.getIp(address). getIp is called
        // even when the name is used.
        return !TextUtils.isEmpty(name) ? name : ip;
    }

    public final PrinterInfo toPrinterInfo(PrintService printService) {
        final String location = extras.get("extra_location");
        // For type 5, the description is the "extra_location" extra, which is null if that extra
        // was never set. Every other type shows the raw address.
        final String description = type == 5
                ? location
                : address;
        // The printer id comes from the address alone, so entries with the same address get the
        // same id whatever their name, type or extras. The status is always reported as idle.
        final PrinterInfo.Builder builder = new PrinterInfo.Builder(
                printService.generatePrinterId(address),
                getDisplayName(),
                PrinterInfo.STATUS_IDLE
        ).setDescription(description);
        return builder.build();
    }

    // Format: address|name|type|{key=value, ...}
    static PrinterEntry2 parse(String entry, int type) {
        final String[] split = entry.split("\\|", 4);
        if (split.length > 0) {
            final String ip = split[0].trim();
            // An address that is blank after trimming makes parse return null, so callers must
            // check the result.
            if (!TextUtils.isEmpty(ip)) {
                final String hostName = split.length > 1 ? split[1] : "";
                // A missing type field falls back to the caller's type argument. A non-numeric one
                // makes Integer.parseInt throw NumberFormatException out of parse.
                final int ty = split.length > 2 ? Integer.parseInt(split[2]) : type;
                final PrinterEntry2 result = new PrinterEntry2(ip, hostName, ty);
                if (split.length > 3) {
                    final String extras = split[3];
                    final Map<String, String> tokens = new HashMap<>();
                    // This undoes the Map.toString format that serialize writes, such as "{k1=v1,
                    // k2=v2}". Keys must not contain ", " or "=", and a piece without "=" belongs to
                    // the value before it. No key or value may contain "{" or "}". When a key
                    // repeats, the last value wins.
                    final String[] parts = extras
                            .replaceAll("\\{|\\}", "")
                            .split(", ");
                    String lastKey = null;
                    for (int i = 0; i < parts.length; i++) {
                        final String[] p = parts[i].split("=", 2);
                        if (p.length < 2) {
                            if (lastKey != null) {
                                // For example, "{loc=A, B}" splits into "loc=A" and "B", so loc
                                // ends up as "A, B". A piece without "=" that comes before any key
                                // is dropped.
                                tokens.put(lastKey, tokens.get(lastKey) + ", " + parts[i]);
                            }
                            continue;
                        }
                        tokens.put(p[0], p[1]);
                        lastKey = p[0];
                    }
                    for (Map.Entry<String, String> e : tokens.entrySet()) {
                        result.putExtra(e.getKey(), e.getValue());
                    }
                }
                return result;
            }
        }
        return null;
    }

    public final String getExtra(String key) {
        return extras.get(key);
    }

    public final PrinterEntry2 putExtra(String key, String value) {
        extras.put(key, value);
        return this;
    }

    final String serialize() {
        final String extras = this.extras.toString();
        return address +
                '|' + ((name != null) ? name : "") +
                '|' + type +
                (this.extras.isEmpty() ? "" : ('|' + extras));
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrinterEntry2 that = (PrinterEntry2) o;
        if (!TextUtils.equals(name, that.name)) return false;
        if (!TextUtils.equals(address, that.address)) return false;
        if (type != that.type) return false;
        // The sizes must match first, so that checking this map's keys also covers every key of
        // the other map.
        if (extras.size() != that.extras.size()) return false;
        for (String key : extras.keySet()) {
            final String value = extras.get(key);
            if (!value.equals(that.getExtra(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, address, type, extras);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() +
                "{" +
                "name=" + name +
                ", address=" + address +
                ", type=" + type +
                ", extras=" + extras.toString() +
                "}";
    }
}
