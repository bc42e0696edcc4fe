package auth;

/**
 * A stored service as the lists show it: the name given, its unique id and its token pair.
 */
public final class AuthResult {
    public final String name;
    public final String uniqueId;
    public final Object authData;

    public AuthResult(String name, String uniqueId, Object authData) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.authData = authData;
    }
}
