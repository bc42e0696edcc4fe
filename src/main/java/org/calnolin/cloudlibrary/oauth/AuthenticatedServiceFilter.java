/*
 * Keeps a loaded service only if it has authentication and its OAuth status is anything but
 * INVALID.
 */
package org.calnolin.cloudlibrary.oauth;

import io.reactivex.functions.Predicate;

import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;

final class AuthenticatedServiceFilter implements Predicate<CloudService> {

    final ServiceFilterMapper mapper;

    AuthenticatedServiceFilter(ServiceFilterMapper loadAllOauthMapper) {
        this.mapper = loadAllOauthMapper;
    }

    /**
     * A service without authentication is rejected before its OAuth info is read. A service with
     * status AUTHENTICATED, for example, passes.
     */
    @Override
    public final boolean test(CloudService service) {
        return service.hasAuthentication()
                && (service.getAuthentication(OAuthInfo.class)).getStatus() != OAuthInfo.Status.INVALID;
    }
}
