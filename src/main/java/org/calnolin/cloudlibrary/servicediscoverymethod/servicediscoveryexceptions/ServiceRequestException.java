package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

/**
 * Exception for discovery service request when service request failed for undefined reasons.
 */
public class ServiceRequestException extends ServiceDiscoveryException {
    /**
     * Protected, so only this package and subclasses can create it; passes no cause, so
     * getMessage() returns null.
     */
    protected ServiceRequestException() {
        super(null);
    }
}
