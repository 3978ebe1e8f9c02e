package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse contenant le certificat émis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CertificateResponse {

    /**
     * Certificat client au format PEM
     */
    private String certificatePem;

    /**
     * Certificat CA au format PEM
     */
    private String caCertificatePem;

    /**
     * Numéro de série du certificat
     */
    private String serialNumber;

    /**
     * Thumbprint du certificat
     */
    private String thumbprint;

    /**
     * Date d'expiration
     */
    private String expiryDate;

    /**
     * Message
     */
    private String message;
}
