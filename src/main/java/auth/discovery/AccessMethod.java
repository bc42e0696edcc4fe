package auth.discovery;

/**
 * The access methods a service document lists under "access", by key: 1 plain, 2 OAuth.
 */
public enum AccessMethod {
    PLAIN("plain"),
    OAUTH("oauth2");

    public final String key;

    AccessMethod(String key) {
        this.key = key;
    }
}
