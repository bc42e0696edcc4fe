/*
 * Options type that AuthClientBuilder casts its options to; both its equals and its hashCode end
 * by throwing.
 */
package app.auth;

import com.google.android.gms.common.api.Api;

public final class AuthOptionsStub implements Api.ApiOptions.Optional {
  @Override
  public final boolean equals(Object object) {
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }
}
