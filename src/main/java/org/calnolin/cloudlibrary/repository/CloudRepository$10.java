package org.calnolin.cloudlibrary.repository;

import a.a.b_2;
import a.a.d_2;

import android.net.Uri;
import android.support.annotation.Nullable;

import net.openid.appauth.g;
import net.openid.appauth.h;
import net.openid.appauth.q;
import net.openid.appauth.r;

import org.calnolin.cloudlibrary.R;
import org.calnolin.cloudlibrary.model.service.CloudService;
import org.calnolin.cloudlibrary.model.service.OAuthInfo;
import org.calnolin.cloudlibrary.network.credentials.TokenRefreshException;

public final class CloudRepository$10 implements d_2 {
  final CloudRepository repository;
  
  final OAuthInfo authInfo;
  
  final CloudService account;
  
  public CloudRepository$10(CloudRepository repository, OAuthInfo authInfo, CloudService account) {
    this.repository = repository;
    this.authInfo = authInfo;
    this.account = account;
  }
  
  /**
   * Builds a token request from authInfo's endpoints, the client ID in resources and the stored
   * refresh token.
   */
  public void a(final b_2 emitter) {
    g service = new g(repository.context);
    h configuration = new h(Uri.parse(authInfo.authorizationEndpoint), Uri.parse(authInfo.tokenEndpoint));
    q.a_2 builder = new q.a_2(configuration, repository.context.getResources().getString(R.string.client_id_printeron_custom_service));
    String refreshToken = authInfo.refreshToken;
    if (refreshToken != null)
      net.openid.appauth.o.a(refreshToken, "refresh token cannot be empty if defined"); 
    builder.e = refreshToken;
    service.a(builder.a(), new g.b() {
          public void a(@Nullable r response) {
            if (response != null) {
              // Both values must be present. They are persisted first, then copied into authInfo,
              // and only then is completion signalled, so a subscriber sees the new tokens. A
              // missing value or a null response ends in TokenRefreshException.
              if (response.c != null && response.f != null) {
                repository.database.credentialDao().updateTokens(account.getId(), response.c, response.f);
                authInfo.setAccessToken(response.c);
                authInfo.setRefreshToken(response.f);
                emitter.j_();
              } else {
                emitter.a(new TokenRefreshException());
              } 
            } else {
              emitter.a(new TokenRefreshException());
            } 
          }
        });
  }
}
