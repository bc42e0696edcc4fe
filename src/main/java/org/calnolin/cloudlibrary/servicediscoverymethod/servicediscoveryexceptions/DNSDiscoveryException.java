package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

/**
 * Generic exception for DNS Discovery Service Request.
 */
public class DNSDiscoveryException extends ServiceDiscoveryException {
    /**
     * Protected, so only this package and subclasses can create it; passes no cause, so
     * getMessage() returns null.
     */
    protected DNSDiscoveryException() {
        super(null);
    }
}
