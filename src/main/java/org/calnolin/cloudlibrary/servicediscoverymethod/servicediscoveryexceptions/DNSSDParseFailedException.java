package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

/**
 * Thrown when a retrieved DNS-SD discovery result cannot be parsed.
 */
public class DNSSDParseFailedException extends ServiceDiscoveryException {
    /**
     * Protected, so only this package and subclasses can create it; passes no cause, so
     * getMessage() returns null.
     */
    protected DNSSDParseFailedException() {
        super(null);
    }
}
