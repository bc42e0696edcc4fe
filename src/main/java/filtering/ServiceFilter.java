package filtering;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import io.reactivex.functions.Predicate;

/**
 * Keeps a service only when it has an OAuth provider for device search that a sign-in can use.
 */
public final class ServiceFilter implements Predicate<ProviderSession> {
    @Override
    public boolean test(ProviderSession session) {
        return ((ProviderConfig) session.getConfig()).completionLevel() != 1;
    }
}
