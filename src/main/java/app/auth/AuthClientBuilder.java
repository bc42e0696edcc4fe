package app.auth;

import android.content.Context;
import android.os.Looper;

import app.common.ClientSettings;

public final class AuthClientBuilder extends com.google.android.gms.common.api.a.a_2 {
  @Override
  public final com.google.android.gms.common.api.a.e a(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      com.google.android.gms.common.api.a.c_2 options,
      com.google.android.gms.common.api.c_2.a connectionAttempt,
      com.google.android.gms.common.api.c_2.b_2 failure) {
    // options must be an AuthOptionsStub; any other type throws ClassCastException.
    AuthOptionsStub stubOptions = (AuthOptionsStub) options;
    throw null;
  }
}
