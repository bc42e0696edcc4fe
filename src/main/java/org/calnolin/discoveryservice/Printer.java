package org.calnolin.discoveryservice;

import java.net.InetAddress;
import java.util.Map;

/**
 * A printer as a DNS-SD announcement describes it: the IPP service's address, port and resource,
 * and the TXT record's keys (IPP Everywhere names).
 */
public class Printer {
    private final InetAddress inetAddress;
    private final int ippPort;
    private final boolean secure;
    private final String bonjourName;
    private final String bonjourDomainName;
    private final Map<String, String> txt;
    private boolean duplicate;

    /**
     * secure: found as an ipps service. txt: the TXT keys in lower case.
     */
    public Printer(InetAddress inetAddress, int ippPort, boolean secure, String bonjourName,
                   String bonjourDomainName, Map<String, String> txt) {
        this.inetAddress = inetAddress;
        this.ippPort = ippPort;
        this.secure = secure;
        this.bonjourName = bonjourName;
        this.bonjourDomainName = bonjourDomainName;
        this.txt = txt;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public int getIppPort() {
        return ippPort;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * "/" and the TXT "rp" path.
     */
    public String getIppResource() {
        String rp = txt.get("rp");
        return rp == null ? null : rp.startsWith("/") ? rp : "/" + rp;
    }

    public String getManufacturer() {
        return txt.get("usb_mfg");
    }

    public String getModel() {
        return txt.get("ty");
    }

    public String getBonjourName() {
        return bonjourName;
    }

    public String getBonjourDomainName() {
        return bonjourDomainName;
    }

    public String getLocation() {
        return txt.get("note");
    }

    public String getCalnolinCertificateVersion() {
        return txt.get("calnolin-certified");
    }

    public String getUuid() {
        return txt.get("uuid");
    }

    public String getPrintWfds() {
        return txt.get("print_wfds");
    }

    public String getPdls() {
        return txt.get("pdl");
    }

    /**
     * True when the same discovery has already reported this service at this address.
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }
}
