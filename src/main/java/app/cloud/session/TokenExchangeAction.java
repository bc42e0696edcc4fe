/*
 * Refreshes the tokens of a provider session. On subscription it builds an AppAuth token request
 * from the ProviderConfig's endpoints and stored refresh token, then sends it. TokenCallback saves
 * the returned tokens into the database and the config before completing the emitter. The
 * Completable therefore ends only when AppAuth answers, not when subscribe returns.
 */
package app.cloud.session;

import android.net.Uri;

import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.calnolin.printplugin.R;

public final class TokenExchangeAction implements CompletableOnSubscribe {
    public final CloudRepository repository;
    public final ProviderConfig settings;
    public final ProviderSession accountFactory;

    public TokenExchangeAction(CloudRepository repository, ProviderConfig settings, ProviderSession accountFactory) {
        this.repository = repository;
        this.settings = settings;
        this.accountFactory = accountFactory;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        final AuthorizationService service = new AuthorizationService(repository.context, AppAuthConfiguration.DEFAULT);
        String authUrl = settings.authorizationUrl;
        // No registration endpoint is used, so null is passed for it.
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(Uri.parse(authUrl), Uri.parse(settings.tokenUrl), null);
        TokenRequest.Builder requestBuilder = new TokenRequest.Builder(config, repository.context.getResources().getString(R.string.client_id_printeron_custom_service));
        String accessToken = settings.redirectUri;
        if (accessToken != null) {
            // An empty refresh token throws here, before any request is sent, while a null one
            // passes this check.
            Preconditions.checkNullOrNotEmpty(accessToken, "refresh token cannot be empty if defined");
        }

        // The token held in redirectUri is sent as the refresh token; with no grant type set, the
        // builder derives the grant from it.
        requestBuilder.setRefreshToken(accessToken);
        final AuthorizationService.TokenResponseCallback callback = new TokenCallback(this, emitter);
        service.performTokenRequest(requestBuilder.build(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                try {
                    callback.onTokenRequestCompleted(response, ex);
                } finally {
                    // The service is disposed after the callback even if the callback throws, so
                    // each exchange releases its own AuthorizationService.
                    service.dispose();
                }
            }
        });
    }
}
