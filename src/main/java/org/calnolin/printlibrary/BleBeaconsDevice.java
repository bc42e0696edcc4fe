/*
 * Parses one BLE beacon scan record, given as a hex string, into a printer description. The
 * constructor splits the string into a 31-byte advertisement part and a 30-byte scan-response
 * part, then reads fixed offsets from each: transmit power, protocol and version codes, a
 * capability bit mask, an IPv4 or IPv6 address, print and scan ports, a UUID, a manufacturer code
 * and a device type. BleManager checks the company id with getAdvertBtCompanyId before building an
 * instance, and sets RSSI afterwards. The rest of the class is getters over the parsed fields.
 */
package org.calnolin.printlibrary;

import timber.log.Timber;

@SuppressWarnings("unused")
public class BleBeaconsDevice {
    /**
     * Device type codes matched in the constructor; 31 and any unlisted code both end up as
     * "Printer".
     */
    public static final int PRIMARY_DEVICE_TYPE_PRINTER = 31;
    public static final int PRIMARY_DEVICE_TYPE_SCANNER = 32;
    public static final int PRIMARY_DEVICE_TYPE_FAX = 33;
    public static final int PRIMARY_DEVICE_TYPE_COPIER = 34;
    public static final int PRIMARY_DEVICE_TYPE_ALL_IN_ONE = 35;

    /**
     * These numbers match the cases of getPrinterManufacture, but that switch uses literal values
     * rather than these constants.
     */
    public static final  int ADOBE = 0;
    public static final  int BROTHER = 1;
    public static final  int CANON = 2;
    public static final  int DELL = 3;
    public static final  int EPSON = 4;
    public static final  int FX = 5;
    public static final  int HP = 6;
    public static final  int HUAWEI = 7;
    public static final  int KM = 8;
    public static final  int KYOCERA = 9;
    public static final  int LEXMARK = 10;
    public static final  int MICROSOFT = 11;
    public static final  int NEC = 12;
    public static final  int OKI = 13;
    public static final  int PANTUM = 14;
    public static final  int PRIMAX = 15;
    public static final  int QUALCOMM = 16;
    public static final  int RICOH = 17;
    public static final  int SAMSUNG = 18;
    public static final  int SHARP = 19;
    public static final  int TOSHIBA = 20;
    public static final  int XEROX = 21;
    public static final  int YSOFT = 22;


    public final String advertisementData;
    public final String scanResponseData;
    public final String scanRecordString;
    public final String deviceAddress;
    public final String deviceName;
    public final long timestamp;
    /**
     * Not parsed from the record; stays 0 until setBleRssi is called, which BleManager does right
     * after construction.
     */
    public int bleRssi;
    public final int txPower;
    public String uuid = null;
    public String networkConfig;
    public String calnolinBleVersion;
    public String ipAddress;
    public String ipAddressString;
    public int printPortNumber;
    public int scanPortNumber;
    public int txPowerSent;
    public boolean ippSupported = false;
    public boolean ippsSupported = false;
    public boolean esclSupported = false;
    public boolean esclsSupported = false;
    public boolean ipv6 = false;

    public int advertLength;
    public String advertFlagsType;
    public String advertFlags;
    public int advertServiceLength;
    public String advertServiceType;
    public String advertBtCompanyId;
    public int respLength;
    public String respServiceType;
    public String respBtCompanyId;
    public String manufactureCompany;
    public String deviceType;
    public String protocolType;

    /**
     * dataString must be hex text of at least 122 characters, or substring throws
     * StringIndexOutOfBoundsException; non-hex characters in any parsed field throw
     * NumberFormatException.
     */
    public BleBeaconsDevice(String dataString, String address, String name, long time) {
        this.advertisementData = dataString.substring(0, 62);
        Timber.d("CalnolinBeacons() AdvertisementData: %s", this.advertisementData);

        // Characters 62 to 122 are the 30 scan-response bytes, two hex digits per byte.
        this.scanResponseData = dataString.substring(62, 122);
        Timber.d("CalnolinBeacons() ScanResponseData: %s", this.scanResponseData);

        String txPowerString = this.advertisementData.substring(60, 62);
        Timber.d("CalnolinBeacons() txPowerString: %s", txPowerString);

        int txPowerInt =  Integer.parseInt(txPowerString, 16);
        Timber.d("CalnolinBeacons() txPowerInt: %s", txPowerInt);

        // The byte cast makes the value signed, e.g. "C5" → 197 → -59, while txPowerSent below
        // keeps the unsigned 197.
        this.txPower = (byte) Integer.parseInt(txPowerString, 16);

        this.scanRecordString = dataString;
        this.deviceAddress = address;
        this.deviceName = name;
        this.timestamp = time;

        // Advertisement layout in hex characters: 0-2 length, 2-4 flags type, 4-6 flags, 6-8
        // service length, 8-10 service type, 10-14 company id, 14-16 protocol, 16-18 version,
        // 18-20 network config, 20-52 address, 52-56 print port, 56-60 scan port, 60-62 tx power.
        this.advertLength = Integer.parseInt(this.advertisementData.substring(0, 2), 16);

        this.advertFlagsType = this.advertisementData.substring(2, 4);

        this.advertFlags = this.advertisementData.substring(4, 6);

        this.advertServiceLength = Integer.parseInt(this.advertisementData.substring(6, 8), 16);

        this.advertServiceType = this.advertisementData.substring(8, 10);

        this.advertBtCompanyId = getAdvertBtCompanyId(this.advertisementData);

        this.protocolType = this.advertisementData.substring(14, 16);

        this.calnolinBleVersion = this.advertisementData.substring(16, 18);

        this.networkConfig = this.advertisementData.substring(18, 20);

        // Each set bit enables one feature: 1 IPP, 2 IPPS, 8 eSCL, 16 eSCLS, 64 IPv6. For example,
        // "19" = 25 = 1+8+16 sets IPP, eSCL and eSCLS.
        int networkConfigInt = Integer.parseInt(networkConfig, 16);

        if ((networkConfigInt & 1) == 1 ) {
            ippSupported = true;
        }

        if ((networkConfigInt & 2) == 2 ) {
            ippsSupported = true;
        }

        if ((networkConfigInt & 8) == 8 ) {
            esclSupported = true;
        }

        if ((networkConfigInt & 16) == 16 ) {
            esclsSupported = true;
        }

        if ((networkConfigInt & 64) == 64 ) {
            ipv6 = true;
        }

        // 32 hex characters hold 16 address bytes; an IPv4 address uses only the first 4.
        this.ipAddressString = this.advertisementData.substring(20, 52);

        if(ipv6) {
            this.ipAddress = this.ipAddressString.replaceAll("(\\w{4})(\\w{4})(\\w{4})(\\w{4})" +
                    "(\\w{4})(\\w{4})(\\w{4})(\\w{4})", "$1:$2:$3:$4:$5:$6:$7:$8");
        } else {
            this.ipAddress = Integer.parseInt(this.ipAddressString.substring(0, 2), 16) + "." +
                    Integer.parseInt(this.ipAddressString.substring(2, 4), 16) + "." +
                    Integer.parseInt(this.ipAddressString.substring(4, 6), 16) + "." +
                    Integer.parseInt(this.ipAddressString.substring(6, 8), 16);
        }

        // Ports are two bytes, read big-endian from four hex digits, e.g. "0277" → 631.
        this.printPortNumber = Integer.parseInt(this.advertisementData.substring(52, 56), 16);

        this.scanPortNumber = Integer.parseInt(this.advertisementData.substring(56, 60), 16);

        this.txPowerSent = Integer.parseInt(this.advertisementData.substring(60, 62), 16);

        Timber.d("Response dataString : %s", this.scanResponseData);

        this.respLength = Integer.parseInt(this.scanResponseData.substring(0, 2), 16);

        this.respServiceType = this.scanResponseData.substring(2, 4);

        this.respBtCompanyId = this.scanResponseData.substring(4, 8);

        // The 32 hex characters are regrouped 8-4-4-4-12 with dashes; if the regex does not match,
        // the text stays unchanged.
        String rawUUID = this.scanResponseData.substring(8, 40);
        this.uuid = rawUUID.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})" +
                "(\\w{12})", "$1-$2-$3-$4-$5");

        // Manufacturer code is one hex byte, e.g. "06" → 6 → "HP".
        int printerIdentifier = Integer.parseInt(this.scanResponseData.substring(40, 42), 16);
        this.manufactureCompany = getPrinterManufacture(printerIdentifier);

        // Parsed with base 10, not 16, so "32" gives 32 (Scanner), while a byte such as "2A"
        // throws NumberFormatException.
        int deviceTypeInt = Integer.parseInt(this.scanResponseData.substring(42, 44));

        switch (deviceTypeInt) {
            case PRIMARY_DEVICE_TYPE_SCANNER:
                this.deviceType = "Scanner";
                break;
            case PRIMARY_DEVICE_TYPE_FAX:
                this.deviceType = "Fax";
                break;
            case PRIMARY_DEVICE_TYPE_COPIER:
                this.deviceType = "Copier";
                break;
            case PRIMARY_DEVICE_TYPE_ALL_IN_ONE:
                this.deviceType = "All-in-one (Printer, Scanner, Fax, Copier)";
                break;
            case PRIMARY_DEVICE_TYPE_PRINTER:
            default:
                this.deviceType = "Printer";
                break;
        }

    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getAdvertisementData() {
        return advertisementData;
    }

    public String getScanResponseData() {
        return scanResponseData;
    }

    public String getScanRecordString() {
        return scanRecordString;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getManufactureCompany() {
        return manufactureCompany;
    }

    public int getRespLength() {
        return respLength;
    }

    public String getRespServiceType() {
        return respServiceType;
    }

    public String getRespBtCompanyId() {
        return respBtCompanyId;
    }

    public int getAdvertLength() {
        return advertLength;
    }

    public String getAdvertFlagsType() {
        return advertFlagsType;
    }

    public String getAdvertFlags() {
        return advertFlags;
    }

    public int getAdvertServiceLength() {
        return advertServiceLength;
    }

    public String getAdvertServiceType() {
        return advertServiceType;
    }

    public String getAdvertBtCompanyId() {
        return advertBtCompanyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNetworkConfig() {
        return networkConfig;
    }

    public boolean isIppSupported() {
        return ippSupported;
    }

    public boolean isIppsSupported() {
        return ippsSupported;
    }

    public boolean isEsclSupported() {
        return esclSupported;
    }

    public boolean isEsclsSupported() {
        return esclsSupported;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getIpAddressString() {
        return ipAddressString;
    }

    public int getPrintPortNumber() {
        return printPortNumber;
    }

    public int getScanPortNumber() {
        return scanPortNumber;
    }

    public String getCalnolinBleVersion() {
        return calnolinBleVersion;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getTxPowerSent() {
        return txPowerSent;
    }

    /**
     * Returns 0 until setBleRssi has been called.
     */
    public int getBleRssi() {
        return bleRssi;
    }

    public void setBleRssi(int bleRssi) {
        this.bleRssi = bleRssi;
    }
    @Override
    public String toString() {
        // Prints only name, address and both raw hex parts, not the parsed fields.
        return String.format("Device Name: %s BLE Address: %s\n advertisementData: %s   scanResponseData: %s\n",
                deviceName, deviceAddress, advertisementData, scanResponseData);
    }

    /**
     * Maps a manufacturer code from 0 to 22 to a display name; any other value, including negative
     * ones, returns "Unknown printer manufacturer".
     */
    public static String getPrinterManufacture(int manufactureID) {
        String printerManufacture = "Unknown printer manufacturer";
        switch(manufactureID) {
            case 0: printerManufacture = "Adobe";
                break;
            case 1: printerManufacture = "Brother";
                break;
            case 2: printerManufacture = "Canon";
                break;
            case 3: printerManufacture = "Dell";
                break;
            case 4: printerManufacture = "Seiko Epson";
                break;
            case 5: printerManufacture = "Fuji Xerox";
                break;
            case 6: printerManufacture = "HP";
                break;
            case 7: printerManufacture = "Huawei";
                break;
            case 8: printerManufacture = "Konica Minolta";
                break;
            case 9: printerManufacture = "Kyocera";
                break;
            case 10: printerManufacture = "Lexmark";
                break;
            case 11: printerManufacture = "Microsoft Corporation";
                break;
            case 12: printerManufacture = "NEC Corporation";
                break;
            case 13: printerManufacture = "Oki Data";
                break;
            case 14: printerManufacture = "Pantum";
                break;
            case 15: printerManufacture = "Primax Electronics Ltd.";
                break;
            case 16: printerManufacture = "Qualcomm Inc.";
                break;
            case 17: printerManufacture = "Ricoh Company, Ltd.";
                break;
            case 18: printerManufacture = "Samsung";
                break;
            case 19: printerManufacture = "Sharp Corporation";
                break;
            case 20: printerManufacture = "Toshiba Tec Corporation";
                break;
            case 21: printerManufacture = "Xerox Corporation";
                break;
            case 22: printerManufacture = "Y Soft Corporation";
                break;
            default:
                break;
        }
        return printerManufacture;
    }


    /**
     * Static so the raw hex string can be checked before an instance is built; returns hex
     * characters 10 to 14, i.e. bytes 5 and 6, and needs at least 14 characters.
     */
    public static String getAdvertBtCompanyId(String dataString) {
        return dataString.substring(10, 14);
    }
}
