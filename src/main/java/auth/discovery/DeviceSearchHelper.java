/*
 * Filters a service's top-level links down to those whose rel is the device-search endpoint type.
 */
package auth.discovery;

import app.endpoint.EndpointType;
import app.endpoint.LinkEntry;

import java.util.ArrayList;

public final class DeviceSearchHelper {

    public final ServiceInfo serviceInfo;

    public DeviceSearchHelper(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public ArrayList<LinkEntry> getDeviceSearchLinks(){

        // A new list is built on each call and keeps the order of serviceInfo.links; no match
        // gives an empty list.
        ArrayList<LinkEntry> result = new ArrayList<>();
        for (LinkEntry linkEntry : serviceInfo.links) {
            if (linkEntry.rel == EndpointType.DEVICE_SEARCH) {
                result.add(linkEntry);
            }
        }

        return result;
    }

}
