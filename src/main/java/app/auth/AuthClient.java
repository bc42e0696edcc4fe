/*
 * Google Play services API client contract: connect reports its progress through callbacks, and
 * disconnect ends the connection.
 */
package app.auth;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks;

public interface AuthClient extends Api.Client {

  void connect(ConnectionProgressReportCallbacks connectionCallback);

  void disconnect();
}
