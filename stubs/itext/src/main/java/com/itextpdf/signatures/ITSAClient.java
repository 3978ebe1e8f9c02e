// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Client d'horodatage RFC 3161.
 */
public interface ITSAClient {

    int getTokenSizeEstimate();

    MessageDigest getMessageDigest() throws GeneralSecurityException;

    /**
     * @param imprint empreinte des données à horodater
     * @return le jeton d'horodatage encodé
     */
    byte[] getTimeStampToken(byte[] imprint) throws Exception;
}
