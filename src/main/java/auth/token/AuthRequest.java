package auth.token;

/**
 * What the view needs to run the OAuth authorization; flowType 2 is the authorization code flow.
 */
public final class AuthRequest {
    public int flowType;
    public String authorizationUrl;
    public String tokenUrl;
    public String clientId;
}
