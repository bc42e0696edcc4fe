/*
 * Maps a parsed services config to its service list for an RxJava chain, returning the list field
 * as it stands.
 */
package results;

import auth.discovery.ServiceInfo;
import auth.discovery.ServicesConfig;

import io.reactivex.functions.Function;

/**
 * The services listed in a parsed document.
 */
public final class ResultMapper implements Function<ServicesConfig, Iterable<ServiceInfo>> {
    @Override
    public Iterable<ServiceInfo> apply(ServicesConfig config) {
        return config.services;
    }
}
