/*
 * Trust manager that defers every check, and the list of accepted issuers, to the platform's
 * default X509TrustManager, which is looked up once when the instance is built.
 */
package bj.asin.bjeTokenDriver.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class JvmDefaultTrustManager implements X509TrustManager {
    final JvmDefaultSSLHelper helper;
    private final X509TrustManager delegate;
    
    JvmDefaultTrustManager(JvmDefaultSSLHelper helper) {
        this.helper = helper;
        // The default trust manager is resolved here, so a failure to build it surfaces as an
        // IllegalStateException from the constructor.
        this.delegate = defaultTrustManager();
    }
    
    /**
     * A null KeyStore makes the factory load the JVM's default trust store. The first
     * X509TrustManager among the results is returned; if none is found, IllegalStateException is
     * thrown, as it is when the factory itself fails.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Validation par le gestionnaire de confiance par défaut de la plateforme
        delegate.checkClientTrusted(certs, authType);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Validation par le gestionnaire de confiance par défaut de la plateforme
        delegate.checkServerTrusted(certs, authType);
    }
}
