// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

/**
 * Client OCSP transmis à la signature par SignDoc, sans requête : aucun répondeur OCSP ici.
 */
public class OcspClientBouncyCastle implements IOcspClient {

    public OcspClientBouncyCastle(Object verifier) {
        // Aucun vérificateur n'est utilisé par les appelants
    }
}
