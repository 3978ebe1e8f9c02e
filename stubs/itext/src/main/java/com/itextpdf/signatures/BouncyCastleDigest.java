// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Empreintes calculées par le fournisseur BouncyCastle.
 */
public class BouncyCastleDigest implements IExternalDigest {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    @Override
    public MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashAlgorithm, PROVIDER);
    }
}
