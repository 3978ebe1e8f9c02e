package bj.asin.bjeTokenDriver.services.server;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gestionnaire de confiance du téléchargement initial du certificat CA (CABootstrapService) :
 * chaque vérification passe au gestionnaire de confiance par défaut de la plateforme.
 */
class JvmDefaultTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    JvmDefaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Un KeyStore null charge le magasin de confiance par défaut de la JVM
        factory.init((KeyStore) null);
        this.delegate = (X509TrustManager) factory.getTrustManagers()[0];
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

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
