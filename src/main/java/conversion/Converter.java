/*
 * RxJava mapping step that wraps each ServiceInfo in a new DeviceSearchHelper built from it.
 */
package conversion;

import auth.discovery.DeviceSearchHelper;
import auth.discovery.ServiceInfo;

import io.reactivex.functions.Function;

public final class Converter implements Function<ServiceInfo, DeviceSearchHelper> {
    @Override
    public DeviceSearchHelper apply(ServiceInfo serviceInfo) {
        return new DeviceSearchHelper(serviceInfo);
    }
}
