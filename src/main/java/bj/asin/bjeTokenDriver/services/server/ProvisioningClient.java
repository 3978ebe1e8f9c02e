package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.response.CertificateResponse;

/**
 * Certificate provisioning contract. Both request methods return a CertificateResponse.
 */
public interface ProvisioningClient {

    /**
     * Indique si un certificat est déjà provisionné.
     */
    boolean isProvisioned();

    /**
     * Demande le renouvellement du certificat au serveur.
     * @param reason motif du renouvellement
     */
    CertificateResponse renewCertificate(String reason);

    CertificateResponse getCertificate();
}
