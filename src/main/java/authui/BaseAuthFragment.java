package authui;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import auth.token.AuthRequest;
import auth.token.AuthResult;

import timber.log.Timber;

/**
 * Base of the screens that sign in to a private cloud service. launchAuthRequest runs AppAuth's
 * authorization-code request in the browser (a Custom Tab where the browser has them); the
 * redirect comes back through AppAuth's RedirectUriReceiverActivity, the code is exchanged for
 * the tokens, and the outcome goes to onAuthSuccess or onAuthFailed.
 */
public abstract class BaseAuthFragment extends Fragment {
    /**
     * The app's redirect URI; its scheme is the one RedirectUriReceiverActivity takes in the
     * manifest.
     */
    public static final Uri REDIRECT_URI = Uri.parse("org.calnolin.printplugin:/oauth2redirect");
    public static final int AUTH_REQUEST_CODE = 4242;

    public AuthorizationService authService;

    public enum AuthFailureType {
        CANCELLED,
        AUTHORIZATION_FAILED,
        TOKEN_REQUEST_FAILED
    }

    public abstract void onAuthSuccess(AuthResult result);

    public abstract void onAuthFailed(AuthFailureType type);

    /**
     * Opens the service's sign-in page. AppAuth throws ActivityNotFoundException when no browser
     * can show it.
     */
    public void launchAuthRequest(AuthRequest request) {
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(request.authorizationUrl), Uri.parse(request.tokenUrl));
        AuthorizationRequest authorizationRequest = new AuthorizationRequest.Builder(configuration,
                request.clientId, ResponseTypeValues.CODE, REDIRECT_URI).build();
        startActivityForResult(authorizationService().getAuthorizationRequestIntent(authorizationRequest),
                AUTH_REQUEST_CODE);
    }

    /**
     * The screen may have been made anew while the browser was in front, so the service is made
     * when first needed.
     */
    public AuthorizationService authorizationService() {
        if (authService == null) {
            authService = new AuthorizationService(requireContext());
        }
        return authService;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTH_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        AuthorizationResponse response = data == null ? null : AuthorizationResponse.fromIntent(data);
        if (response == null) {
            AuthorizationException error = data == null ? null : AuthorizationException.fromIntent(data);
            Timber.d(error, "authorization not granted");
            onAuthFailed(error == null || error.equals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)
                    ? AuthFailureType.CANCELLED : AuthFailureType.AUTHORIZATION_FAILED);
            return;
        }
        authorizationService().performTokenRequest(response.createTokenExchangeRequest(), (tokens, error) -> {
            if (tokens == null) {
                Timber.d(error, "token request failed");
                onAuthFailed(AuthFailureType.TOKEN_REQUEST_FAILED);
            } else {
                onAuthSuccess(new AuthResult(tokens.accessToken, tokens.refreshToken));
            }
        });
    }

    @Override
    public void onDestroy() {
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        super.onDestroy();
    }
}
