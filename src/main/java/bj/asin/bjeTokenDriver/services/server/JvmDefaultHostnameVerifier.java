package bj.asin.bjeTokenDriver.services.server;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Vérificateur de hostname qui s'en remet au vérificateur par défaut de HttpsURLConnection.
 */
class JvmDefaultHostnameVerifier implements HostnameVerifier
{

    final CABootstrapService bootstrapService;

    /**
     * Crée un vérificateur de hostname.
     *
     * @param bootstrapService Service de bootstrap CA
     */
    JvmDefaultHostnameVerifier(CABootstrapService bootstrapService)
    {
        this.bootstrapService = bootstrapService;
    }

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
