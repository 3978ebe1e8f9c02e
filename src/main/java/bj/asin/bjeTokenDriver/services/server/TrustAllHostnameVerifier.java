package bj.asin.bjeTokenDriver.services.server;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Vérificateur de hostname qui accepte tous les hostnames.
 */
class TrustAllHostnameVerifier implements HostnameVerifier
{

    final CABootstrapService bootstrapService;

    /**
     * Crée un vérificateur de hostname.
     *
     * @param bootstrapService Service de bootstrap CA
     */
    TrustAllHostnameVerifier(CABootstrapService bootstrapService)
    {
        this.bootstrapService = bootstrapService;
    }

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        return true; // Accepter tous les hostnames
    }
}
