/*
 * Replaces the platform's TLS socket factory with a JSSE TLS context whose trust manager accepts a
 * server only if its own certificate equals one of the .crt files in trustedCertificates. Every
 * socket and cipher-suite call builds a fresh context, so the folder is reread each time and a
 * certificate added to it takes effect at the next connection. The context offers no client
 * certificate and rejects any client chain.
 */
package org.calnolin.printlibrary;

import android.net.SSLCertificateSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's TLS socket factory for the tests: Robolectric's own cannot make sockets (its TLS
 * classes come from another class loader). The device here trusts the test printer's own
 * certificate, as a device would trust a certificate its user installed.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    /**
     * The folder where the test printer keeps its certificate.
     */
    public static volatile File trustedCertificates;

    /**
     * Nothing is cached: each call makes a new trust manager and context.
     */
    private static SSLSocketFactory factory() throws IOException {
        X509TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Makes this context refuse any peer's client certificate chain.
                throw new CertificateException("No client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A null folder, or one listFiles cannot read (it then returns null), gives no
                // files, so the server is rejected below.
                File[] files = trustedCertificates == null ? null
                        : trustedCertificates.listFiles((dir, name) -> name.endsWith(".crt"));
                for (File file : files == null ? new File[0] : files) {
                    try (InputStream in = new FileInputStream(file)) {
                        // Only chain[0], the server's own certificate, is compared, and by
                        // equality rather than through an issuer chain. The first match accepts. A
                        // .crt that does not parse throws CertificateException and fails the
                        // handshake.
                        if (CertificateFactory.getInstance("X.509").generateCertificate(in).equals(chain[0])) {
                            return;
                        }
                    } catch (IOException e) {
                        throw new CertificateException(e);
                    }
                }
                // Reached when the folder is missing or empty, or when no file matches.
                throw new CertificateException("Not the test printer's certificate");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No issuers are named, since trust rests on exact certificates rather than on
                // authorities.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random means the
            // default SecureRandom is used.
            context.init(null, new TrustManager[]{trust}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped as IOException because every caller here declares only IOException.
            throw new IOException(e);
        }
    }

    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Puts TLS on top of an already connected socket, using the trust rules above.
        return factory().createSocket(socket, host, port, autoClose);
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return factory().createSocket();
    }

    @Implementation
    protected String[] getDefaultCipherSuites() throws IOException {
        return factory().getDefaultCipherSuites();
    }

    @Implementation
    protected String[] getSupportedCipherSuites() throws IOException {
        return factory().getSupportedCipherSuites();
    }
}
