/*
 * Base checked exception for discovery failures, carrying a JSON parse error as cause, or null.
 */
package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

import org.json.JSONException;

/**
 * Generic exception for service discovery.
 */
public class ServiceDiscoveryException extends Exception {
    public ServiceDiscoveryException(JSONException ex) {
        super(ex);
    }
}
