/*
 * Builds a TLS context whose single trust manager defers to the JVM's default trust store.
 */
package bj.asin.bjeTokenDriver.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Construit le contexte SSL des RestTemplate "unsafe" à partir de JvmDefaultTrustManager et
 * JvmDefaultHostnameVerifier.
 */
public class JvmDefaultSSLHelper {

    public SSLContext createSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new JvmDefaultTrustManager(this)}, new SecureRandom());
            // Each call also replaces the process-wide default hostname verifier. The new verifier
            // unwraps the previous wrapper, so repeated calls keep a single level of delegation.
            HttpsURLConnection.setDefaultHostnameVerifier(new JvmDefaultHostnameVerifier(this));
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Contexte SSL impossible à créer", e);
        }
    }
}
