/*
 * Provisions this machine with a client certificate from the server and keeps the RSA key pair and
 * the issued certificate in the OS keychain obtained from KeychainServiceFactory. getCertificate
 * refuses to run when isProvisioned finds a valid certificate. Otherwise it generates a fresh key
 * pair and builds a PEM CSR whose subject is the machine ID. It posts that CSR, signs the returned
 * challenge with the new private key, posts the signature, then posts the same CSR request again
 * to get the certificate, which it stores before trying to migrate a legacy PKCS12 keystore.
 * renewCertificate repeats the key and CSR steps against the renew endpoint and replaces the
 * stored entry.
 */
package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.request.ChallengeRequest;
import bj.asin.bjeTokenDriver.dtos.request.CsrRequest;
import bj.asin.bjeTokenDriver.dtos.request.RenewCertificateRequest;
import bj.asin.bjeTokenDriver.dtos.response.CertificateResponse;
import bj.asin.bjeTokenDriver.dtos.response.ChallengeResponse;
import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import lombok.SneakyThrows;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ProvisioningClientImpl implements ProvisioningClient {

    private static final Logger logger = LoggerFactory.getLogger(ProvisioningClientImpl.class);

    private final RestTemplate restTemplate;
    private final MachineIDService machineIDService;

    /**
     * Base URL to which each path beginning with "/api" is appended directly, so a trailing slash
     * here produces a double slash in every request.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    /**
     * Defaults to empty, which makes migrateLegacyKeystore return at once without touching the
     * keychain.
     */
    @Value("${etoken.server.ssl.keystore:}")
    private String keystorePath;

    /**
     * Password used only to open the legacy PKCS12 file during migration; "changeit" applies when
     * the property is absent.
     */
    @Value("${etoken.server.ssl.keystore-password:changeit}")
    private String keystorePassword;

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Single alias under which the key pair and certificate are stored, checked by isProvisioned,
     * deleted on renewal and targeted by migration.
     */
    private static final String CLIENT_CERT_ALIAS = "client-cert";

    private static final String LEGACY_CERT_ALIAS = "legacy-client-cert";

    private final KeychainService keychain;

    public ProvisioningClientImpl(@Qualifier("restTemplateWithUnsafeSSL") RestTemplate restTemplate, MachineIDService machineIDService) {
        this.restTemplate = restTemplate;
        this.machineIDService = machineIDService;
        // The keychain is taken from the static factory rather than injected by Spring, and every
        // method below reads and writes through this one instance.
        this.keychain = KeychainServiceFactory.getInstance();
    }

    @Override
    public CertificateResponse getCertificate() {
        logger.info("====================================================================");
        logger.info("  Démarrage du provisioning de la machine avec OS Keychain");
        logger.info("  Keychain Type: {}", keychain.getName());
        logger.info("  Hardware-backed: {}", keychain.isHardwareBacked());
        logger.info("====================================================================");

        // An expired or not-yet-valid certificate does not block provisioning, because
        // isProvisioned returns false when checkValidity throws.
        if (isProvisioned()) {
            logger.warn("Machine déjà provisionnée, utiliser renewCertificate() à la place");
            throw new IllegalStateException("Machine déjà provisionnée");
        }

        logger.info("Génération de la paire de clés RSA-{}", KEY_SIZE);
        KeyPair keyPair = generateKeyPair();

        String machineId = machineIDService.getMachineId();
        logger.info("Création du CSR pour MachineID: {}", machineId);
        PKCS10CertificationRequest csr = buildCsr(keyPair, machineId);
        String csrPem = toPem(csr);

        // The storage type sent to the server is derived from the keychain's properties, not
        // configured.
        StorageType storageType = determineStorageType();
        CsrRequest csrRequest = CsrRequest.builder()
                .machineId(machineId)
                .csrPem(csrPem)
                .storageType(storageType)
                .hostname(resolveHostname())
                .osName(System.getProperty("os.name"))
                .osVersion(System.getProperty("os.version"))
                .build();

        logger.info("Type de stockage: {}", storageType);

        logger.info("Étape 1/3: Envoi du CSR au serveur");
        // A null response or null challenge aborts here, before anything is written to the
        // keychain, and the in-memory key pair is discarded.
        ChallengeResponse challengeResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/csr",
                csrRequest,
                ChallengeResponse.class
        );

        if (challengeResponse == null || challengeResponse.getChallenge() == null) {
            throw new RuntimeException("Pas de challenge reçu du serveur");
        }

        logger.info("Challenge reçu: {}", challengeResponse.getMessage());

        logger.info("Étape 2/3: Signature du challenge");
        // Signing the challenge with the private key that matches the CSR's public key proves
        // possession of that key.
        String signedChallenge = sign(challengeResponse.getChallenge(), keyPair.getPrivate());

        ChallengeRequest challengeRequest = ChallengeRequest.builder()
                .machineId(machineId)
                .signedChallenge(signedChallenge)
                .build();

        // This response is only null-checked and logged; none of its other fields are used
        // afterwards.
        CertificateResponse certificateResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/challenge",
                challengeRequest,
                CertificateResponse.class
        );

        if (certificateResponse == null) {
            throw new RuntimeException("Réponse vide lors de la vérification du challenge");
        }

        logger.info("Challenge vérifié: {}", certificateResponse.getMessage());

        logger.info("Étape 3/3: Demande d'émission du certificat");
        // Step 3 reuses the csrRequest from step 1, and only this response's certificate PEM is
        // stored.
        CertificateResponse finalResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/certificate",
                csrRequest,
                CertificateResponse.class
        );

        if (finalResponse == null) {
            throw new RuntimeException("Réponse vide du serveur");
        }

        logger.info("Certificat reçu: Serial={}, Expiry={}",
                finalResponse.getSerialNumber(), finalResponse.getExpiryDate());

        // Storage happens only after all three calls succeed, so any earlier exception leaves the
        // keychain unchanged.
        storeCertificate(keyPair, finalResponse.getCertificatePem());

        // Migration failures are caught and logged inside migrateLegacyKeystore, so getCertificate
        // still returns finalResponse.
        migrateLegacyKeystore();

        logger.info("====================================================================");
        logger.info("  Provisioning terminé avec succès!");
        logger.info("  Clé privée stockée de manière sécurisée dans: {}", keychain.getName());
        logger.info("====================================================================");

        return finalResponse;
    }

    @Override
    public boolean isProvisioned() {
        // Returns true only when the alias exists, a non-null certificate loads and checkValidity
        // passes at this moment; any exception, including expiry or a keychain error, yields false
        // and is logged only at debug level.
        try {
            if (keychain.hasAlias(CLIENT_CERT_ALIAS)) {
                X509Certificate cert = keychain.loadCertificate(CLIENT_CERT_ALIAS);
                if (cert != null) {
                    cert.checkValidity();
                    logger.debug("Certificat client valide trouvé dans {}, expire le: {}",
                            keychain.getName(), cert.getNotAfter());
                    return true;
                }
            }
            logger.debug("Aucun certificat client trouvé dans l'OS Keychain");
            return false;

        } catch (Exception e) {
            logger.debug("Erreur lors de la vérification du provisioning: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public CertificateResponse renewCertificate(String reason) {
        logger.info("Renouvellement du certificat: {}", reason);

        // Each renewal generates a new key pair, so the previously stored private key is not
        // reused.
        KeyPair keyPair = generateKeyPair();
        String machineId = machineIDService.getMachineId();

        PKCS10CertificationRequest csr = buildCsr(keyPair, machineId);
        String csrPem = toPem(csr);

        RenewCertificateRequest renewRequest = RenewCertificateRequest.builder()
                .machineId(machineId)
                .csrPem(csrPem)
                .reason(reason)
                .build();

        logger.info("Envoi de la requête de renouvellement au serveur");
        // The machine ID is inserted directly as a path segment of the renew URL.
        CertificateResponse certificateResponse = restTemplate.postForObject(
                serverUrl + "/api/certificates/" + machineId + "/renew",
                renewRequest,
                CertificateResponse.class
        );

        if (certificateResponse == null) {
            throw new RuntimeException("Réponse vide du serveur");
        }

        logger.info("Nouveau certificat reçu: Serial={}", certificateResponse.getSerialNumber());

        // The old entry is removed before the new one is written; a deletion failure is logged and
        // storing proceeds anyway.
        try {
            keychain.deleteEntry(CLIENT_CERT_ALIAS);
            logger.info("Ancien certificat supprimé");
        } catch (KeychainException e) {
            logger.warn("Impossible de supprimer l'ancien certificat: {}", e.getMessage());
        }

        storeCertificate(keyPair, certificateResponse.getCertificatePem());

        logger.info("Renouvellement terminé avec succès!");

        return certificateResponse;
    }

    @SneakyThrows
    private KeyPair generateKeyPair() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE);
        return generator.generateKeyPair();
    }

    @SneakyThrows
    private PKCS10CertificationRequest buildCsr(KeyPair keyPair, String machineId) {
        // The subject holds only a common name equal to the machine ID, for example "CN=abc123".
        X500Name subject = new X500Name("CN=" + machineId);

        // Converts the JCA public key's X.509 encoding into the SubjectPublicKeyInfo structure the
        // Bouncy Castle builder requires.
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(
                keyPair.getPublic().getEncoded()
        );

        PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(
                subject,
                publicKeyInfo
        );

        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM);
        // The CSR is signed with SHA256withRSA using the new private key, binding the request to
        // the public key it contains.
        ContentSigner signer = signerBuilder.build(keyPair.getPrivate());

        return csrBuilder.build(signer);
    }

    @SneakyThrows
    private String toPem(PKCS10CertificationRequest csr) {
        StringWriter stringWriter = new StringWriter();
        // Closing the PEM writer flushes its buffered output into the StringWriter, which is why
        // the string is read only after the try block.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter)) {
            pemWriter.writeObject(csr);
        }
        return stringWriter.toString();
    }

    @SneakyThrows
    private void storeCertificate(KeyPair keyPair, String certificatePem) {
        logger.info("Sauvegarde dans l'OS Keychain: {}", keychain.getName());

        // Null, empty and whitespace-only PEM strings are rejected before parsing.
        if (certificatePem == null || certificatePem.trim().isEmpty()) {
            throw new IllegalArgumentException("Le certificat client PEM est null ou vide");
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(certificatePem.getBytes())
        );
        logger.info("Certificat client: Subject={}, Issuer={}",
                cert.getSubjectDN(), cert.getIssuerDN());

        try {
            // Key pair and certificate are stored together under one alias; a KeychainException is
            // rethrown as a RuntimeException so callers see the failure.
            keychain.storeKeyPair(CLIENT_CERT_ALIAS, keyPair, cert);
            logger.info("✅ Clé privée et certificat stockés avec succès dans {}", keychain.getName());

        } catch (KeychainException e) {
            logger.error("❌ Erreur lors du stockage dans l'OS Keychain", e);
            throw new RuntimeException("Échec du stockage dans l'OS Keychain", e);
        }
    }

    /**
     * Migration runs only when a keystore path is configured and the file exists; a
     * KeychainException is logged and the file is left in place.
     */
    private void migrateLegacyKeystore() {
        if (keystorePath == null || keystorePath.isEmpty()) {
            return;
        }

        File legacyKeystore = new File(keystorePath);
        if (!legacyKeystore.exists()) {
            return;
        }

        try {
            logger.info("Ancien keystore PKCS12 détecté: {}", keystorePath);
            logger.info("Migration vers l'OS Keychain...");

            keychain.migrateFromPkcs12(
                    keystorePath,
                    keystorePassword,
                    CLIENT_CERT_ALIAS,
                    LEGACY_CERT_ALIAS
            );

            logger.info("✅ Migration réussie depuis PKCS12 vers {}", keychain.getName());

        } catch (KeychainException e) {
            logger.warn("Migration depuis PKCS12 échouée: {}", e.getMessage());
            logger.warn("L'ancien keystore reste en place");
        }
    }

    /**
     * Returns KEYCHAIN when the keychain is hardware-backed or its name contains "DPAPI", "macOS"
     * or "Secret Service", and JKS otherwise; for example, a software keychain named "Windows
     * DPAPI" still yields KEYCHAIN.
     */
    private StorageType determineStorageType() {
        if (keychain.isHardwareBacked()) {
            return StorageType.KEYCHAIN;
        }

        String keychainName = keychain.getName();
        if (keychainName.contains("DPAPI") ||
                keychainName.contains("macOS") ||
                keychainName.contains("Secret Service")) {
            return StorageType.KEYCHAIN;
        }

        return StorageType.JKS;
    }

    @SneakyThrows
    private String sign(String data, PrivateKey privateKey) {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data.getBytes());
        byte[] signedData = signature.sign();
        return Base64.getEncoder().encodeToString(signedData);
    }

    /**
     * Falls back to "unknown" when the local hostname cannot be resolved, so building the CSR
     * request never fails on this step.
     */
    private String resolveHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.warn("Impossible de récupérer le hostname", e);
            return "unknown";
        }
    }
}
