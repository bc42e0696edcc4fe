/*
 * A saved printer entry: an optional uuid, an address, a display name, an integer type and a
 * string map of extras, stored as one delimited line. parse reads that line back using either the
 * \b separator or the older | one, and returns null for lines it rejects. serialize writes uuid,
 * address, name and type, plus the extras map's toString form when it is not empty. toPrinterInfo
 * turns a record into an Android PrinterInfo for CalnolinPrintService, and equals compares all
 * five parts.
 */
package app.ui2;

import android.print.PrinterInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.PrinterIds;
import org.calnolin.printplugin.CalnolinPrintService;

public final class PrinterRecord {
    public final HashMap extras = new HashMap<>();
    public final String address;
    public final String name;
    public final int type;
    /**
     * Unlike the other fields, uuid is not final; hashCode does not read it, so changing the uuid
     * keeps the same hash.
     */
    public String uuid;

    public PrinterRecord(String uuid, String address, int type, String name) {
        this.uuid = uuid;
        this.address = address;
        this.name = name;
        this.type = type;
    }

    // Fields: uuid, address, name, type and extras, separated by "\b" (older entries use "|")
    public static PrinterRecord parse(int type, String serialized) {
        // Limit 5 leaves any further separators inside the last part. Fewer than two parts means
        // no \b was present, so the | separator is tried.
        String[] split = serialized.split("\b", 5);
        if (split.length < 2) {
            split = serialized.split("\\|", 5);
        }
        if (split.length < 1) {
            return null;
        }
        String uuid = split[0].trim();
        int field = 2;
        String address;
        if (!TextUtils.isEmpty(uuid)) {
            // A first field holding an IP address means the line has no uuid: the address comes
            // from field 0 and the name from field 1.
            if (PrintServiceUtil.isValidIpv4OrIpv6Address(PrintServiceUtil.getIp(uuid))) {
                // The first field holds the address and there is no uuid
                address = uuid;
                field = 1;
                uuid = "";
            } else {
                // Any other first field must be a urn:uuid: value or a Wi-Fi Direct id, followed
                // by a non-empty address, or the line is rejected.
                if (!uuid.startsWith("urn:uuid:") && PrinterIds.getType(uuid) != PrinterIds.Type.WIFI_DIRECT) {
                    return null;
                }
                if (split.length > 1) {
                    address = split[1].trim();
                } else {
                    address = null;
                    field = 1;
                }
                if (TextUtils.isEmpty(address)) {
                    return null;
                }
            }
        } else if (split.length > 1) {
            // An empty first field, which serialize writes for a missing uuid, requires field 1 to
            // be a valid IP address.
            address = split[1].trim();
            if (TextUtils.isEmpty(address) || !PrintServiceUtil.isValidIpv4OrIpv6Address(PrintServiceUtil.getIp(address))) {
                return null;
            }
        } else {
            // A line with a single empty field gives a record with no address and an empty name.
            address = null;
            field = 1;
        }
        String name;
        if (split.length > field) {
            name = split[field];
            field++;
        } else {
            name = "";
        }
        // The type field is optional and falls back to the type argument; a non-numeric value
        // rejects the whole line.
        if (split.length > field) {
            try {
                type = Integer.parseInt(split[field]);
                field++;
            } catch (NumberFormatException unused) {
                return null;
            }
        }
        PrinterRecord printerRecord = new PrinterRecord(uuid, address, type, name);
        if (split.length > field) {
            String extras = split[field];
            HashMap tokens = new HashMap();
            String lastKey = null;
            // The extras field is HashMap.toString output, so braces are removed and the entries
            // are split on comma-space. A part without = is appended to the previous value, which
            // had its own comma-space split off. For example, {a=1, b=x, y} gives a=1 and b=x, y.
            for (String part : extras.replaceAll("\\{|\\}", "").split(", ")) {
                String[] keyValue = part.split("=", 2);
                if (keyValue.length < 2) {
                    if (lastKey != null) {
                        tokens.put(lastKey, tokens.get(lastKey) + ", " + part);
                    }
                    continue;
                }
                tokens.put(keyValue[0], keyValue[1]);
                lastKey = keyValue[0];
            }
            for (Map.Entry entry : (Set<Map.Entry>) tokens.entrySet()) {
                printerRecord.extras.put(entry.getKey(), entry.getValue());
            }
        }
        return printerRecord;
    }

    public final String getExtra(String key) {
        return (String) this.extras.get(key);
    }

    public final String getDisplayName() {
        String ip = PrintServiceUtil.getIp(this.address);
        // The name is shown when it is not empty; otherwise the IP part of the address is shown.
        return !TextUtils.isEmpty(this.name) ? this.name : ip;
    }

    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        // Fields follow parse's order. An empty uuid becomes an empty first field, which parse
        // reads as the uuid-less form that needs an IP address in field 1.
        sb.append(TextUtils.isEmpty(this.uuid) ? "" : this.uuid);
        sb.append("\b");
        sb.append(this.address);
        sb.append("\b");
        sb.append(this.name == null ? "" : this.name);
        sb.append("\b");
        sb.append(this.type);
        // The extras field is left out entirely when it is empty, so parse stops after the type.
        sb.append(!this.extras.isEmpty() ? "\b" + this.extras : "");
        return sb.toString();
    }

    public final PrinterInfo toPrinterInfo(CalnolinPrintService calnolinPrintService) {
        String description = (String) this.extras.get("extra_location");
        // Only type 5 uses the extra_location extra as its description; every other type shows the
        // address.
        if (this.type != 5) {
            description = this.address;
        }
        return new PrinterInfo.Builder(calnolinPrintService.generatePrinterId(this.uuid), getDisplayName(), PrinterInfo.STATUS_IDLE).setDescription(description).build();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (PrinterRecord.class != obj.getClass()) {
            return false;
        }
        PrinterRecord printerRecord = (PrinterRecord) obj;
        if (!TextUtils.equals(this.uuid, printerRecord.uuid) || !TextUtils.equals(this.name, printerRecord.name) || !TextUtils.equals(this.address, printerRecord.address) || this.type != printerRecord.type) {
            return false;
        }
        if (this.extras.size() != printerRecord.extras.size()) {
            return false;
        }
        for (String key : (Set<String>) this.extras.keySet()) {
            // Equal sizes plus a matching value for every key means both maps hold the same
            // entries.
            if (!((String) this.extras.get(key)).equals(printerRecord.getExtra(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // uuid is left out of the hash but still checked by equals, so records that are equal
        // share a hash.
        return Objects.hash(this.name, this.address, Integer.valueOf(this.type), this.extras);
    }

    @Override
    public final String toString() {
        return PrinterRecord.class.getSimpleName() + "{name=" + this.name + ", address=" + this.address + ", uuid=" + this.uuid + ", type=" + this.type + ", extras=" + this.extras + "}";
    }
}
