package authcallback;

import auth.token.AuthRequest;

/**
 * The view of AuthFlow: it shows the errors and runs the authorization request.
 */
public interface AuthCallbacks {
    void onError(AuthErrorType type);

    void onAuthRequest(AuthRequest request);
}
