package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

/**
 * Exception for discovery service request when network communication fails.
 */
public class ServiceRequestNetworkException extends ServiceDiscoveryException {
    /**
     * Protected, so only this package and subclasses can create it; passes no cause, so
     * getMessage() returns null.
     */
    protected ServiceRequestNetworkException() {
        super(null);
    }
}
