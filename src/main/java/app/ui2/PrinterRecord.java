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
    public String uuid;

    public PrinterRecord(String uuid, String address, int type, String name) {
        this.uuid = uuid;
        this.address = address;
        this.name = name;
        this.type = type;
    }

    // Fields: uuid, address, name, type and extras, separated by "\b" (older entries use "|")
    public static PrinterRecord parse(int i, String str) {
        String[] split = str.split("\b", 5);
        if (split.length < 2) {
            split = str.split("\\|", 5);
        }
        if (split.length < 1) {
            return null;
        }
        String trim = split[0].trim();
        int i2 = 2;
        String address;
        if (!TextUtils.isEmpty(trim)) {
            if (PrintServiceUtil.isValidIpv4OrIpv6Address(PrintServiceUtil.getIp(trim))) {
                // The first field holds the address and there is no uuid
                address = trim;
                i2 = 1;
                trim = "";
            } else {
                if (!trim.startsWith("urn:uuid:") && PrinterIds.getType(trim) != PrinterIds.Type.WIFI_DIRECT) {
                    return null;
                }
                if (split.length > 1) {
                    address = split[1].trim();
                } else {
                    address = null;
                    i2 = 1;
                }
                if (TextUtils.isEmpty(address)) {
                    return null;
                }
            }
        } else if (split.length > 1) {
            address = split[1].trim();
            if (TextUtils.isEmpty(address) || !PrintServiceUtil.isValidIpv4OrIpv6Address(PrintServiceUtil.getIp(address))) {
                return null;
            }
        } else {
            address = null;
            i2 = 1;
        }
        String str2;
        if (split.length > i2) {
            str2 = split[i2];
            i2++;
        } else {
            str2 = "";
        }
        if (split.length > i2) {
            try {
                i = Integer.parseInt(split[i2]);
                i2++;
            } catch (NumberFormatException unused) {
                return null;
            }
        }
        PrinterRecord printerRecord = new PrinterRecord(trim, address, i, str2);
        if (split.length > i2) {
            String str5 = split[i2];
            HashMap hashMap = new HashMap();
            String lastKey = null;
            for (String str6 : str5.replaceAll("\\{|\\}", "").split(", ")) {
                String[] split2 = str6.split("=", 2);
                if (split2.length < 2) {
                    if (lastKey != null) {
                        hashMap.put(lastKey, hashMap.get(lastKey) + ", " + str6);
                    }
                    continue;
                }
                hashMap.put(split2[0], split2[1]);
                lastKey = split2[0];
            }
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                String str7 = (String) entry.getKey();
                String str8 = (String) entry.getValue();
                printerRecord.extras.put(str7, str8);
            }
        }
        return printerRecord;
    }

    public final String getExtra(String str) {
        return (String) this.extras.get(str);
    }

    public final String getDisplayName() {
        String ip = PrintServiceUtil.getIp(this.address);
        String str = this.name;
        return !TextUtils.isEmpty(str) ? str : ip;
    }

    public final String serialize() {
        HashMap hashMap = this.extras;
        String obj = hashMap.toString();
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.isEmpty(this.uuid) ? "" : this.uuid);
        sb.append("\b");
        String str = this.address;
        sb.append(str);
        sb.append("\b");
        String str2 = this.name;
        if (str2 == null) {
            str2 = "";
        }
        sb.append(str2);
        sb.append("\b");
        sb.append(this.type);
        sb.append(!hashMap.isEmpty() ? "\b" + obj : "");
        return sb.toString();
    }

    public final PrinterInfo toPrinterInfo(CalnolinPrintService calnolinPrintService) {
        String str = (String) this.extras.get("extra_location");
        if (this.type != 5) {
            str = this.address;
        }
        return new PrinterInfo.Builder(calnolinPrintService.generatePrinterId(this.uuid), getDisplayName(), 1).setDescription(str).build();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Class<?> cls2 = obj.getClass();
        if (PrinterRecord.class != cls2) {
            return false;
        }
        PrinterRecord printerRecord = (PrinterRecord) obj;
        if (!TextUtils.equals(this.uuid, printerRecord.uuid) || !TextUtils.equals(this.name, printerRecord.name) || !TextUtils.equals(this.address, printerRecord.address) || this.type != printerRecord.type) {
            return false;
        }
        HashMap hashMap = this.extras;
        if (hashMap.size() != printerRecord.extras.size()) {
            return false;
        }
        for (String str : (Set<String>) hashMap.keySet()) {
            if (!((String) hashMap.get(str)).equals(printerRecord.getExtra(str))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        HashMap hashMap = this.extras;
        return Objects.hash(this.name, this.address, Integer.valueOf(this.type), hashMap);
    }

    @Override
    public final String toString() {
        Map map = this.extras;
        return PrinterRecord.class.getSimpleName() + "{name=" + this.name + ", address=" + this.address + ", uuid=" + this.uuid + ", type=" + this.type + ", extras=" + map.toString() + "}";
    }
}
