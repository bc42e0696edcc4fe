package auth.discovery;

/**
 * How far a provider's settings are filled in: 1 incomplete, 2 ready to sign in, 3 signed in.
 */
public interface ConfigStatus {
    int completionLevel();
}
