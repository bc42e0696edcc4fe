/*
 * Holds OAuth client settings, each defaulting to an empty string, and grades how complete they
 * are.
 */
package auth.discovery;

public final class ProviderConfig implements ConfigStatus {
    public static final ProviderConfig EMPTY = new ProviderConfig();

    public String authorizationUrl = "";
    public String tokenUrl = "";
    public String clientId = "";
    public String clientSecret = "";
    public String redirectUri = "";

    public ProviderConfig(){}

    /**
     * Returns 1 unless client id, authorization URL and token URL are all non-empty. It then
     * returns 3 if the client secret and redirect URI are also set, else 2. For example, a config
     * built from a provider with both URLs but no client id scores 1.
     */
    public int completionLevel() {
        if (!this.clientId.equals("") && !this.authorizationUrl.equals("") && !this.tokenUrl.equals("")) {
            return this.clientSecret.equals("") || this.redirectUri.equals("") ? 2 : 3;
        } else {
            return 1;
        }
    }

    public ProviderConfig(OAuthProvider oAuthProvider) {
        authorizationUrl = oAuthProvider.authorizationUrl;
        // A null token URL keeps the empty default, so completionLevel can still call equals on
        // it.
        if (oAuthProvider.tokenUrl != null) tokenUrl = oAuthProvider.tokenUrl;
    }
}
