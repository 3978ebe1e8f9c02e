// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

/**
 * Client CRL (type seulement : les appelants n'en transmettent aucun à la signature).
 */
public interface ICrlClient {
}
