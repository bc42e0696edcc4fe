/*
 * Wraps one service for a session. It caches the OAuth configuration chosen for device search,
 * builds a key from the service name and locale, and looks up device-search URLs through
 * DeviceSearchHelper. The cache is filled on the first getConfig call and reused afterwards, so
 * later changes to the service's access methods are not seen.
 */
package auth.discovery;

import app.endpoint.EndpointType;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ProviderSession {
    public final DeviceSearchHelper helper;
    public final HashMap<Class<?>, Object> configCache = new HashMap<>();

    public ProviderSession(DeviceSearchHelper helper) {
        this.helper = helper;
    }

    public ConfigStatus getConfig() {

        // Takes the first OAuth access method that offers a scope of the device-search type. If
        // none does, the shared EMPTY instance is cached and returned.
        if (!configCache.containsKey(ProviderConfig.class)) {
            //find the access method that allows the "device_search" scope
            List<ProviderBase> providers = helper.serviceInfo.accessMethods
                    .stream()
                    .filter(prov -> prov.scopes.stream().anyMatch(s -> s.name == EndpointType.DEVICE_SEARCH))
                    .collect(Collectors.toList());

            ProviderConfig config = providers.stream()
                    .filter(provider -> provider instanceof OAuthProvider)
                    .map(provider -> (OAuthProvider)provider)
                    .findFirst()
                    .map(provider -> new ProviderConfig(provider))
                    .orElse(ProviderConfig.EMPTY);

            configCache.put(ProviderConfig.class, config);
        }

        return ProviderConfig.class.cast(configCache.get(ProviderConfig.class));
    }

    public String getServiceKey() {
        // For example, service "foo" with locale "de" gives "foo_de".
        return helper.serviceInfo.serviceName + "_" + helper.serviceInfo.locale;
    }

    public boolean hasUrl() {
        // True when at least one device-search link has a non-null href; an empty link list gives
        // false.
        return helper.getDeviceSearchLinks().stream()
                .anyMatch(linkEntry -> linkEntry.href != null);
    }

    public String findFirstUrl() {
        // Returns null exactly when hasUrl would return false.
        return helper.getDeviceSearchLinks().stream()
                // always pick 1st non-null url
                .map(linkEntry -> linkEntry.href).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }
}
