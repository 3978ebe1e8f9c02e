// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

public final class DigestAlgorithms {

    public static final String SHA256 = "SHA-256";

    private DigestAlgorithms() {
    }
}
