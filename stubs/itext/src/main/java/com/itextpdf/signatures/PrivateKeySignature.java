// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signe avec une signature JCA du fournisseur nommé : une clé PKCS#11 signe donc dans le token.
 */
public class PrivateKeySignature implements IExternalSignature {

    private final PrivateKey pk;
    private final String hashAlgorithm;
    private final String encryptionAlgorithm;
    private final String provider;

    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm, String provider) {
        this.pk = pk;
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
        this.encryptionAlgorithm = "EC".equals(pk.getAlgorithm()) ? "ECDSA" : pk.getAlgorithm();
    }

    @Override
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        String algorithm = hashAlgorithm.replace("-", "") + "with" + encryptionAlgorithm;
        Signature signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        signature.initSign(pk);
        signature.update(message);
        return signature.sign();
    }
}
