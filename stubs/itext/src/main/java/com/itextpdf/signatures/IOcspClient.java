// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

/**
 * Client OCSP (type seulement : PdfSigner le reçoit sans l'interroger, aucun répondeur OCSP ici).
 */
public interface IOcspClient {
}
