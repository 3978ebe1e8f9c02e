/*
 * Validates client and server X.509 certificate chains against the JVM's default trust store by
 * wrapping the first X509TrustManager the default TrustManagerFactory yields. The delegate is
 * looked up once in the constructor, so a lookup failure aborts construction with an
 * IllegalStateException. Each check and the accepted-issuer list pass straight through to it.
 */
package bj.asin.bjeTokenDriver.config;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class JvmDefaultTrustManager implements X509TrustManager {
    final RestTemplateConfig config;
    private final X509TrustManager delegate;

    JvmDefaultTrustManager(RestTemplateConfig config) {
        this.config = config;
        this.delegate = defaultTrustManager();
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            factory.init((KeyStore) null);
            // Only the first X509 manager is kept; managers of other kinds are skipped.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Algorithm or store errors are wrapped as unchecked, so the constructor declares no
            // checked exception.
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returned no X509TrustManager.
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Vérifier le client avec le magasin de confiance par défaut
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Vérifier le serveur avec le magasin de confiance par défaut
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
