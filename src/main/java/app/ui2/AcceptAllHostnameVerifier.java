/*
 * Accepts every hostname during TLS verification: verify ignores both the hostname and the session
 * and always returns true.
 */
package app.ui2;

import android.annotation.SuppressLint;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    @SuppressLint("BadHostnameVerifier")
    public final boolean verify(String hostname, SSLSession session){
        return true;
    }
}
