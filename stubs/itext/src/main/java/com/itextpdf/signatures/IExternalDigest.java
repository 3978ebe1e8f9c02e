// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public interface IExternalDigest {

    MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException;
}
