package app.cloud.session;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.schedulers.Schedulers;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;
import org.calnolin.cloudlibrary.communication.access.NoAccessTokenReceivedException;

/**
 * Finishes the Completable that TokenExchangeAction leaves open once the token request returns.
 */
public final class TokenCallback implements AuthorizationService.TokenResponseCallback {
    public final TokenExchangeAction tokenExchange;
    public final CompletableEmitter onResult;

    public TokenCallback(TokenExchangeAction tokenExchange, CompletableEmitter onResult) {
        this.tokenExchange = tokenExchange;
        this.onResult = onResult;
    }

    @Override
    public final void onTokenRequestCompleted(TokenResponse response, AuthorizationException error) {
        CompletableEmitter emitter = this.onResult;
        // An access token and a refresh token must both be present; otherwise the flow fails with
        // NoAccessTokenReceivedException and nothing is stored.
        if (response == null || response.accessToken == null || response.refreshToken == null) {
            emitter.onError(new NoAccessTokenReceivedException());
            return;
        }
        String clientId = response.accessToken;
        String clientSecret2 = response.refreshToken;
        TokenExchangeAction tokenExchange = this.tokenExchange;
        // Tokens are saved under the session's service key before the in-memory settings are
        // updated and completion is signalled. AppAuth calls back on the main thread, where Room
        // refuses to run, so the save runs on the io scheduler.
        Completable.fromAction(() -> tokenExchange.repository.database.accessTokenDao().saveTokens(tokenExchange.accountFactory.getServiceKey(), clientId, clientSecret2))
            .subscribeOn(Schedulers.io())
            .subscribe(() -> {
                tokenExchange.settings.clientSecret = clientId;
                tokenExchange.settings.redirectUri = clientSecret2;
                emitter.onComplete();
            }, emitter::onError);
    }
}
