package org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions;

import org.json.JSONException;

/**
 * If there is an {@link org.json.JSONException} thrown while parsing
 * a retrieved JSON Service discovery result.
 */
public class ServiceJSONParseFailedException extends ServiceDiscoveryException {
    /**
     * Wraps the JSON error as cause; the cause's text becomes this exception's message.
     */
    public ServiceJSONParseFailedException(JSONException ex) {
        super(ex);
    }
}
