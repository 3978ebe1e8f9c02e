/*
 * Signs and verifies with SHA256withRSA only, passing every call to the JDK's SunRsaSign signature
 * instead of the Windows cryptography API that SunMSCAPI uses.
 */
package bj.asin.stubs.windowsmy;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * REMPLAÇANT (stand-in) des signatures SunMSCAPI : SHA256withRSA sous le nom du fournisseur
 * "Windows-MY", comme sous Windows, faite par le fournisseur RSA du JDK.
 */
public class WindowsMySignature extends SignatureSpi {

    private final Signature delegate;

    public WindowsMySignature() throws NoSuchAlgorithmException {
        delegate = Signature.getInstance("SHA256withRSA", Security.getProvider("SunRsaSign"));
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        delegate.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        delegate.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        delegate.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return delegate.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return delegate.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
