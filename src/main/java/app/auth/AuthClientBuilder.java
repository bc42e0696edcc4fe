/*
 * Client builder for the auth API; it takes the options passed in by Play services and must treat
 * them as AuthOptionsStub.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class AuthClientBuilder extends Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.Optional> {
  @Override
  public final Api.Client buildClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      Api.ApiOptions.Optional options,
      GoogleApiClient.ConnectionCallbacks connectionAttempt,
      GoogleApiClient.OnConnectionFailedListener failure) {
    // The cast means any options object that is not an AuthOptionsStub fails here with
    // ClassCastException before anything else runs.
    AuthOptionsStub stubOptions = (AuthOptionsStub) options;
    throw null;
  }
}
