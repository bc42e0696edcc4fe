/*
 * Keeps a discovered provider session only when it has a URL and, once the stored account's client
 * secret and redirect URI are written into its config, reports completion level 3. The config is
 * changed even for sessions the filter then rejects, and a null stored redirect URI leaves the
 * existing one in place.
 */
package service.oauth;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;

import app.cloud.session.StoredAccount;

import auth.token.AuthResult;

public final class AuthorizedServiceFilter implements io.reactivex.functions.Predicate<Object>
{
    public final StoredAccount account;

    public AuthorizedServiceFilter(StoredAccount account)
    {
        this.account = account;
    }

    @Override public final boolean test(Object discoveredService)
    {
        ProviderSession service = (ProviderSession) discoveredService;
        if(!service.hasUrl()) return false;

        ProviderConfig serviceConfig = (ProviderConfig) service.getConfig();
        AuthResult authResult = (AuthResult) account.payload;
        serviceConfig.clientSecret = authResult.clientSecret;
        if(authResult.redirectUri != null)
        {
            serviceConfig.redirectUri = authResult.redirectUri;
        }

        // 3 is the authenticated status
        return serviceConfig.completionLevel() == 3;
    }
}
