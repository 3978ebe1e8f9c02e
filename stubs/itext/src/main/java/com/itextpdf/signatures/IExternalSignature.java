// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;

/**
 * Signature brute des attributs signés (la clé peut rester dans le token).
 */
public interface IExternalSignature {

    /** Empreinte, ex. "SHA-256". */
    String getHashAlgorithm();

    /** Chiffrement, ex. "RSA" ou "ECDSA". */
    String getEncryptionAlgorithm();

    byte[] sign(byte[] message) throws GeneralSecurityException;
}
