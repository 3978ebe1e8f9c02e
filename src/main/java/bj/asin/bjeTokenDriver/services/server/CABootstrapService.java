/*
 * At application start, makes sure a PKCS12 truststore exists at the configured path. If the file
 * is already there, it is opened with the configured password and its certificate entries are
 * counted for the log. Otherwise the CA certificate is fetched as PEM text from the server's
 * provisioning endpoint, parsed, checked for validity and saved as the only entry of a new store,
 * with a PEM copy written beside it. Every failure is caught and logged in onApplicationStarted,
 * so startup continues even without a truststore.
 */
package bj.asin.bjeTokenDriver.services.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service de bootstrap pour le certificat CA.
 * <p>
 * S'exécute au démarrage de l'application.
 * <p>
 * Flux :
 * 1. Vérifier si le truststore existe
 * 2. Si NON : Télécharger le certificat CA depuis le serveur (connexion vérifiée par le magasin de confiance de la JVM)
 * 3. Créer le truststore PKCS12 avec le certificat CA
 */
@Service
@Order(1)
public class CABootstrapService {

    private static final Logger logger = LoggerFactory.getLogger(CABootstrapService.class);

    /**
     * Base URL; the endpoint path is appended by plain string concatenation in
     * downloadCaCertificate.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    /**
     * May still contain a literal ${user.home}, which resolveUserHome replaces before the path is
     * used.
     */
    @Value("${etoken.server.ssl.truststore}")
    private String trustStorePath;

    /**
     * Used both to write a new store and to open an existing one. An existing file protected by
     * another password fails to load in validateTrustStore, which only logs the error.
     */
    @Value("${etoken.server.ssl.truststore-password}")
    private String trustStorePassword;

    /**
     * The decision rests only on whether the file exists. An existing store is never downloaded
     * again, even if it is empty or unreadable, and must be deleted by hand to be rebuilt.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void onApplicationStarted() {
        try {
            String normalizedPath = resolveUserHome(trustStorePath);
            File trustStoreFile = new File(normalizedPath);

            if (trustStoreFile.exists()) {
                logger.info("TrustStore existe déjà: {}", normalizedPath);
                validateTrustStore(trustStoreFile);
            } else {
                logger.warn("⚠️ TrustStore non trouvé: {}", normalizedPath);
                logger.info("Téléchargement du certificat CA du serveur...");

                // The download runs before any file is touched, so a network or server failure
                // leaves nothing on disk.
                String caCertPem = downloadCaCertificate();
                writeTrustStore(caCertPem, normalizedPath);

                logger.info("✅ TrustStore créé avec succès: {}", normalizedPath);
            }

        } catch (Exception e) {
            // Swallowed on purpose: the exception is logged together with the server URL, and the
            // event listener returns normally.
            logger.error("❌ Échec du bootstrap du certificat CA", e);
            logger.warn("L'application pourrait ne pas fonctionner correctement");
            logger.warn("Vérifiez que le serveur {} est accessible", serverUrl);
        }
    }

    /**
     * Télécharge le certificat CA depuis le serveur.
     * Le serveur doit être reconnu par le magasin de confiance de la JVM (JvmDefaultTrustManager, JvmDefaultHostnameVerifier).
     */
    private String downloadCaCertificate() {
        logger.info("Connexion au serveur: {}", serverUrl);
        logger.info("Endpoint: /api/provision/ca-certificate");

        // Créer un RestTemplate pour télécharger le CA
        RestTemplate restTemplate = createDefaultSslRestTemplate();

        String url = serverUrl + "/api/provision/ca-certificate";

        try {
            // With RestTemplate's default error handler, 4xx and 5xx responses already throw here.
            // The check below covers the other outcomes, such as a 2xx response with no body.
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new RuntimeException("Réponse invalide du serveur: " + response.getStatusCode());
            }

            String caCertPem = response.getBody();
            logger.info("✓ Certificat CA téléchargé ({} bytes)", caCertPem.length());
            // Math.min keeps the preview in range: a 60-character body is logged whole, while a
            // 1500-character body is cut to its first 100 characters.
            logger.debug("CA Certificate preview: {}", caCertPem.substring(0, Math.min(100, caCertPem.length())));

            return caCertPem;

        } catch (Exception e) {
            logger.error("Erreur lors du téléchargement du certificat CA", e);
            // Also catches the invalid-response exception thrown above, so the caller always
            // receives one RuntimeException naming the full URL, with the original failure as its
            // cause.
            throw new RuntimeException("Impossible de télécharger le certificat CA depuis " + url, e);
        }
    }

    /**
     * Crée le truststore PKCS12 avec le certificat CA PEM.
     */
    @SneakyThrows
    private void writeTrustStore(String caCertPem, String targetPath) {
        logger.info("Création du truststore...");

        // 1. Créer le répertoire parent si nécessaire
        Path trustStorePath = Paths.get(targetPath);
        Path parentDir = trustStorePath.getParent();
        // Creates every missing parent directory and does nothing if they already exist.
        Files.createDirectories(parentDir);

        // 2. Parser le certificat CA
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Only one certificate is read from the stream, so when the response holds several PEM
        // blocks, only the first becomes the trust anchor.
        X509Certificate caCertificate = (X509Certificate) certificateFactory.generateCertificate(
                new ByteArrayInputStream(caCertPem.getBytes())
        );

        // The subject, issuer and validity dates are logged before checkValidity runs. An expired
        // or not-yet-valid CA therefore still shows its dates in the log, then throws before any
        // file is written.
        logger.info("  Certificat CA:");
        logger.info("    Subject: {}", caCertificate.getSubjectDN());
        logger.info("    Issuer: {}", caCertificate.getIssuerDN());
        logger.info("    Valid from: {}", caCertificate.getNotBefore());
        logger.info("    Valid until: {}", caCertificate.getNotAfter());

        // 3. Vérifier la validité du certificat
        caCertificate.checkValidity();

        // 4. Créer un nouveau KeyStore PKCS12
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null arguments initializes an empty store, which KeyStore requires before
        // setCertificateEntry.
        trustStore.load(null, null);

        // 5. Ajouter le certificat CA dans le truststore
        String alias = "asin-etoken-ca";
        // Fixed alias, so the new store always holds exactly this one trusted-certificate entry.
        trustStore.setCertificateEntry(alias, caCertificate);

        // 6. Sauvegarder le truststore
        try (FileOutputStream fos = new FileOutputStream(targetPath)) {
            // FileOutputStream creates or truncates the target. The same password is needed later
            // by validateTrustStore.
            trustStore.store(fos, trustStorePassword.toCharArray());
        }

        logger.info("✓ TrustStore créé: {}", targetPath);

        // 7. Sauvegarder aussi le certificat PEM dans le même répertoire
        Path caPemPath = parentDir.resolve("ca-certificate.pem");
        // The PEM copy is written after the truststore, in its directory under a fixed name. If
        // this write fails, the truststore remains and the exception reaches the catch in
        // onApplicationStarted through SneakyThrows.
        try (FileWriter writer = new FileWriter(caPemPath.toFile())) {
            writer.write(caCertPem);
        }
        logger.info("✓ Certificat CA sauvegardé: {}", caPemPath);
    }

    /**
     * Valide que le truststore existe et contient des certificats.
     */
    private void validateTrustStore(File trustStoreFile) {
        // Diagnostic only: it never deletes or rewrites the file, and load or parse errors are
        // logged and absorbed here.
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(trustStoreFile)) {
                trustStore.load(fis, trustStorePassword.toCharArray());
            }

            int certCount = 0;
            for (java.util.Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries are counted, so a store holding only key
                // entries is reported as containing no certificates.
                if (trustStore.isCertificateEntry(alias)) {
                    certCount++;
                    X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);
                    logger.debug("  Certificat CA: {} (expire: {})", alias, cert.getNotAfter());
                }
            }

            if (certCount == 0) {
                logger.warn("⚠️ Le truststore existe mais ne contient aucun certificat!");
                logger.warn("Supprimez {} et redémarrez pour le régénérer", trustStoreFile.getAbsolutePath());
            } else {
                logger.info("✓ TrustStore valide ({} certificat(s))", certCount);
            }

        } catch (Exception e) {
            logger.error("Erreur lors de la validation du truststore", e);
            logger.warn("Le truststore pourrait être corrompu. Supprimez-le pour le régénérer.");
        }
    }

    /**
     * Crée un RestTemplate dont certificat et nom d'hôte sont vérifiés par les réglages par défaut de la JVM.
     * Ces réglages ne s'appliquent qu'aux connexions de ce RestTemplate.
     */
    private RestTemplate createDefaultSslRestTemplate() {
        // Builds a TLS context from one JvmDefaultTrustManager with no key managers, so no client
        // certificate is presented. The hostname verifier is constructed with this service
        // instance.
        try {
            TrustManager[] trustManagers = new TrustManager[]{new JvmDefaultTrustManager()};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());

            HostnameVerifier hostnameVerifier = new JvmDefaultHostnameVerifier(this);
            SSLSocketFactory socketFactory = sc.getSocketFactory();

            // prepareConnection attaches the socket factory and verifier to each HTTPS connection
            // just before it is used. Plain HTTP connections pass through unchanged, and the super
            // call keeps the factory's timeout handling.
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() {
                @Override
                protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        httpsConnection.setSSLSocketFactory(socketFactory);
                        httpsConnection.setHostnameVerifier(hostnameVerifier);
                    }
                    super.prepareConnection(connection, httpMethod);
                }
            };
            // 10-second connect and read limits keep an unreachable server from blocking the
            // startup event handler indefinitely.
            factory.setConnectTimeout(10000);
            factory.setReadTimeout(10000);

            logger.debug("RestTemplate insecure créé (BOOTSTRAP UNIQUEMENT)");
            return new RestTemplate(factory);

        } catch (Exception e) {
            throw new RuntimeException("Impossible de créer RestTemplate insecure", e);
        }
    }

    /**
     * Null is passed through unchanged. Otherwise every occurrence of the literal ${user.home} is
     * replaced by the system property, so with user.home "/home/u",
     * "${user.home}/.bjetoken/ts.p12" becomes "/home/u/.bjetoken/ts.p12".
     */
    private String resolveUserHome(String path) {
        if (path == null) {
            return null;
        }

        if (path.contains("${user.home}")) {
            return path.replace("${user.home}", System.getProperty("user.home"));
        }

        return path;
    }
}
