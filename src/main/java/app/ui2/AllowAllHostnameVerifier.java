/*
 * Hostname verifier that accepts every host: verify returns true for any name and session, so
 * hostname matching never rejects a connection.
 */
package app.ui2;

import android.annotation.SuppressLint;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AllowAllHostnameVerifier implements HostnameVerifier {
    @SuppressLint({"BadHostnameVerifier"})
    @Override
    public final boolean verify(String str, SSLSession sslSession) {
        return true;
    }
}
