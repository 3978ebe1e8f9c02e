/*
 * Remplaçant (stand-in) du serveur eToken distant : son autorité de certification.
 * Au premier démarrage elle crée la CA, le certificat TLS de localhost et le certificat TSA
 * (EKU timeStamping), tous émis par cette CA et gardés dans le dossier de données
 * (authority.p12) ; à chaque démarrage elle écrit la CA dans truststore.p12 (mot de passe changeit),
 * le truststore que le driver reçoit par -Djavax.net.ssl.trustStore. Elle signe les CSR des clients
 * et répond aux requêtes d'horodatage RFC 3161.
 */
package stub.etoken;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

final class Authority {

    static final char[] PASSWORD = "changeit".toCharArray();
    private static final long DAY = 86_400_000L;

    private final SecureRandom random = new SecureRandom();
    final PrivateKey caKey;
    final X509Certificate caCert;
    private final PrivateKey tlsKey;
    private final X509Certificate tlsCert;
    private final PrivateKey tsaKey;
    private final X509Certificate tsaCert;
    final Path trustStore;

    Authority(Path dataDir) throws Exception {
        Path file = dataDir.resolve("authority.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, PASSWORD);
            }
        } else {
            ks.load(null, null);
            X500Name caName = new X500Name("CN=BJ eToken Stand-in CA,O=eToken stand-in");
            KeyPair ca = newKeyPair();
            X509Certificate caCertificate = sign(caName, ca.getPublic(), caName, ca.getPrivate(), 3650,
                    new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                    keyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            ks.setKeyEntry("ca", ca.getPrivate(), PASSWORD, new Certificate[]{caCertificate});

            KeyPair tls = newKeyPair();
            X509Certificate tlsCertificate = sign(new X500Name("CN=localhost"), tls.getPublic(), caName, ca.getPrivate(), 3650,
                    keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
                    extendedKeyUsage(false, KeyPurposeId.id_kp_serverAuth),
                    new Extension(Extension.subjectAlternativeName, false, new DERSequence(new GeneralName[]{
                            new GeneralName(GeneralName.dNSName, "localhost"),
                            new GeneralName(GeneralName.iPAddress, "127.0.0.1")}).getEncoded()));
            ks.setKeyEntry("tls", tls.getPrivate(), PASSWORD, new Certificate[]{tlsCertificate, caCertificate});

            KeyPair tsa = newKeyPair();
            // RFC 3161 : l'EKU timeStamping doit être l'unique usage et marqué critique
            X509Certificate tsaCertificate = sign(new X500Name("CN=BJ eToken Stand-in TSA,O=eToken stand-in"), tsa.getPublic(),
                    caName, ca.getPrivate(), 3650,
                    keyUsage(KeyUsage.digitalSignature),
                    extendedKeyUsage(true, KeyPurposeId.id_kp_timeStamping));
            ks.setKeyEntry("tsa", tsa.getPrivate(), PASSWORD, new Certificate[]{tsaCertificate, caCertificate});
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, PASSWORD);
            }
        }
        caKey = (PrivateKey) ks.getKey("ca", PASSWORD);
        caCert = (X509Certificate) ks.getCertificate("ca");
        tlsKey = (PrivateKey) ks.getKey("tls", PASSWORD);
        tlsCert = (X509Certificate) ks.getCertificate("tls");
        tsaKey = (PrivateKey) ks.getKey("tsa", PASSWORD);
        tsaCert = (X509Certificate) ks.getCertificate("tsa");

        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("etoken-stand-in-ca", caCert);
        trustStore = dataDir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            ts.store(out, PASSWORD);
        }
    }

    /** Contexte TLS du serveur : seule l'entrée TLS (localhost) est offerte. */
    SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tls", tlsKey, PASSWORD, new Certificate[]{tlsCert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, random);
        return context;
    }

    /** Contexte TLS client qui fait confiance à la CA (pour les tests). */
    SSLContext clientContext() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), random);
        return context;
    }

    /** Lit un CSR PEM et vérifie sa signature (preuve de possession de la clé). */
    static PKCS10CertificationRequest parseCsr(String pem) throws Exception {
        Object parsed;
        try (PEMParser parser = new PEMParser(new StringReader(pem == null ? "" : pem))) {
            parsed = parser.readObject();
        }
        if (!(parsed instanceof PKCS10CertificationRequest)) {
            throw new IllegalArgumentException("CSR PEM illisible");
        }
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("Signature du CSR invalide");
        }
        return csr;
    }

    static PublicKey publicKey(PKCS10CertificationRequest csr) throws Exception {
        return new JcaPKCS10CertificationRequest(csr).getPublicKey();
    }

    /** Émet le certificat client (clientAuth) du CSR, signé par la CA. */
    X509Certificate issueClient(PKCS10CertificationRequest csr, int days) throws Exception {
        return sign(csr.getSubject(), publicKey(csr), X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), caKey, days,
                new Extension(Extension.basicConstraints, true, new BasicConstraints(false).getEncoded()),
                keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
                extendedKeyUsage(false, KeyPurposeId.id_kp_clientAuth));
    }

    /** Répond à une requête d'horodatage RFC 3161 (DER) par une réponse signée par le certificat TSA. */
    byte[] timeStamp(byte[] requestBytes) throws Exception {
        TimeStampRequest request = new TimeStampRequest(requestBytes);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
                new JcaDigestCalculatorProviderBuilder().build().get(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1"));
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert, caCert)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(request, new BigInteger(64, random), new Date()).getEncoded();
    }

    static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private X509Certificate sign(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey, int days,
                                 Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).add(BigInteger.ONE),
                new Date(now - 60_000L), new Date(now + days * DAY), subject, key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static Extension keyUsage(int usage) throws Exception {
        return new Extension(Extension.keyUsage, true, new KeyUsage(usage).getEncoded());
    }

    private static Extension extendedKeyUsage(boolean critical, KeyPurposeId purpose) throws Exception {
        return new Extension(Extension.extendedKeyUsage, critical, new ExtendedKeyUsage(purpose).getEncoded());
    }
}
