package app.auth;

/**
 * Options type that AuthClientBuilder casts to.
 */
public final class AuthOptionsStub implements com.google.android.gms.common.api.a.c_2 {
  @Override
  public final boolean equals(Object object) {
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }
}
