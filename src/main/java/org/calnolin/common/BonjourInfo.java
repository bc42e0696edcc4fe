package org.calnolin.common;

/**
 * What mDNS discovery told about a printer.
 */
public class BonjourInfo {
    private final String manufacturer;
    private final String certifiedVersion;

    public BonjourInfo(String manufacturer, String hostname, String bonjourName,
                       String bonjourDomainName, String address, String certifiedVersion) {
        this.manufacturer = manufacturer;
        this.certifiedVersion = certifiedVersion;
    }

    public String getCertifiedVersion() {
        return certifiedVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
