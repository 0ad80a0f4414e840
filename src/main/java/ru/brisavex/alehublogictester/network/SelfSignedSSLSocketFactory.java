/*
 * Turns one certificate file into a TLS socket factory. It puts that certificate alone in an empty
 * keystore and builds the trust managers from it, so connections accept only servers that the
 * certificate vouches for.
 */
package ru.brisavex.alehublogictester.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SelfSignedSSLSocketFactory
{
    /**
     * Trusts only the X.509 certificate (PEM or DER) in the file. A missing or unreadable file
     * gives null, and Sender then keeps the JVM default.
     */
    public static SSLSocketFactory buildSslSocketFactory(File certFile)
    {
        try (InputStream is = new FileInputStream(certFile)) {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(is);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A keystore must be loaded before use; a null stream and password create an empty
            // one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers the client sends no certificate of its own, and the null source
            // of randomness picks the default one.
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
