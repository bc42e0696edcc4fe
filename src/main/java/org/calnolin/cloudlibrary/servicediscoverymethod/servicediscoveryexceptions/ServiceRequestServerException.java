package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

/**
 * Exception for discovery service request when service request returns unexpected response.
 */
public class ServiceRequestServerException extends ServiceDiscoveryException {
    /**
     * Protected, so only this package and subclasses can create it; passes no cause, so
     * getMessage() returns null.
     */
    protected ServiceRequestServerException() {
        super(null);
    }
}
