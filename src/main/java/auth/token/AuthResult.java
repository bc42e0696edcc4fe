package auth.token;

import accounts.Account;

/**
 * The token pair of a signed-in service: clientSecret holds the access token and redirectUri the
 * refresh token, the slots ProviderConfig keeps them in.
 */
public final class AuthResult implements Account {
    public final String clientSecret;
    public final String redirectUri;

    public AuthResult(String clientSecret, String redirectUri) {
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }
}
