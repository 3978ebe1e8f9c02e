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
     * Demande la création d'un certificat au serveur.
     * @param ninea NINEA de l'entreprise
     */
    CertificateResponse requestCertificate(String ninea);

    CertificateResponse getCertificate();
}
