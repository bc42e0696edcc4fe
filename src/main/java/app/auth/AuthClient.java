package app.auth;

import app.signin.AuthResultCallback;

public interface AuthClient extends com.google.android.gms.common.api.a.e {

  /**
   * The outcome of connecting is reported through the callback passed here.
   */
  void connect(AuthResultCallback connectionCallback);

  void disconnect();
}
