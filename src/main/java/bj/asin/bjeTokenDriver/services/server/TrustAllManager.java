package bj.asin.bjeTokenDriver.services.server;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Gestionnaire de confiance qui accepte tous les certificats.
 * Sert uniquement au téléchargement initial du certificat CA (CABootstrapService).
 */
class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        // Aucune vérification : bootstrap uniquement
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
        // Aucune vérification : bootstrap uniquement
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
