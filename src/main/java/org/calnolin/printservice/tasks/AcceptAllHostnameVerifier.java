/*
 * Answers every hostname check with true, so HTTPS connections set up in
 * VendorMediaStrings.fetchLines go ahead whatever host name the server's certificate names.
 */
package org.calnolin.printservice.tasks;

import android.util.LruCache;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier
{
    @Override
    public boolean verify(String s, SSLSession sslSession)
    {
        LruCache<String, List<String>> cache = VendorMediaStrings.mediaStringsCache;
        return true;
    }

}
