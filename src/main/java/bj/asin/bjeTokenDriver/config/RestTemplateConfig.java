package bj.asin.bjeTokenDriver.config;

import bj.asin.bjeTokenDriver.services.auth.BearerTokenInterceptor;
import bj.asin.bjeTokenDriver.services.auth.DeviceAuthService;
import bj.asin.bjeTokenDriver.services.auth.JwtTokenManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration des RestTemplate pour communiquer avec le serveur eToken
 * Authentification JWT via BearerTokenInterceptor
 */
@Configuration
public class RestTemplateConfig {

    private static final Logger logger = LoggerFactory.getLogger(RestTemplateConfig.class);

    @Value("${etoken.server.ssl.keystore}")
    private String keystorePath;

    @Value("${etoken.server.ssl.keystore-password}")
    private String keystorePassword;

    @Value("${etoken.server.ssl.truststore}")
    private String truststorePath;

    @Value("${etoken.server.ssl.truststore-password}")
    private String truststorePassword;

    @Value("${etoken.server.url}")
    private String serverUrl;

    @Value("${etoken.server.connect-timeout:10000}")
    private int connectTimeout;

    @Value("${etoken.server.read-timeout:30000}")
    private int readTimeout;

    /**
     * Crée un RestTemplate standard (sans intercepteur JWT)
     *
     * @return RestTemplate configuré
     */
    public RestTemplate createRestTemplate() {
        logger.info("Configuration du RestTemplate principal (sans intercepteur JWT)");

        HttpComponentsClientHttpRequestFactory requestFactory = createRequestFactory();

        RestTemplate restTemplate = new RestTemplate(requestFactory);

        logger.info("RestTemplate configuré avec timeouts: connect={}ms, read={}ms",
                connectTimeout, readTimeout);

        return restTemplate;
    }

    /**
     * Crée le BearerTokenInterceptor
     *
     * @return BearerTokenInterceptor
     */
    @Bean
    public BearerTokenInterceptor bearerTokenInterceptor(
            JwtTokenManager jwtTokenManager,
            DeviceAuthService deviceAuthService) {
        logger.info("Configuration du BearerTokenInterceptor");
        return new BearerTokenInterceptor(jwtTokenManager, deviceAuthService);
    }

    /**
     * Crée un RestTemplate avec intercepteur JWT pour les appels authentifiés
     *
     * @param bearerTokenInterceptor Intercepteur JWT
     * @return RestTemplate avec authentification JWT
     */
    @Bean("restTemplateWithJwt")
    public RestTemplate jwtRestTemplate(BearerTokenInterceptor bearerTokenInterceptor) {
        logger.info("Configuration du RestTemplate AVEC intercepteur JWT");

        HttpComponentsClientHttpRequestFactory requestFactory = createRequestFactory();

        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // Ajouter l'intercepteur
        restTemplate.setInterceptors(Collections.singletonList(bearerTokenInterceptor));

        logger.info("✅ RestTemplate avec JWT interceptor configuré");

        return restTemplate;
    }

    /**
     * Crée la RequestFactory avec SSL Context
     * (TrustManager basé sur le truststore du serveur eToken, avec vérification du nom d'hôte)
     *
     * @return HttpComponentsRequestFactory
     */
    @SneakyThrows
    private HttpComponentsClientHttpRequestFactory createRequestFactory() {
        ensureTrustStore();
        KeyStore truststore = loadKeyStore(expandUserHome(truststorePath), truststorePassword);

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());

        logger.debug("SSL Context configuré");

        // Créer HttpClient avec SSL Context
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(
                        sslContext
                ))
                .build();

        // Créer RequestFactory
        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        requestFactory.setConnectTimeout(connectTimeout);
        requestFactory.setReadTimeout(readTimeout);

        return requestFactory;
    }

    /**
     * Vérifie si le truststore existe, sinon le crée automatiquement
     * Télécharge le certificat CA depuis le serveur
     */
    private void ensureTrustStore() {
        try {
            String expandedPath = expandUserHome(truststorePath);
            File file = new File(expandedPath);

            if (file.exists()) {
                logger.debug("TrustStore existe déjà: {}", expandedPath);
                return;
            }

            logger.warn("⚠️ TrustStore non trouvé: {}", expandedPath);
            logger.info( "Téléchargement du certificat CA du serveur...");

            // Télécharger depuis /api/provision/ca-certificate
            String caCert = downloadCaCertificate();

            // Créer le truststore
            writeTrustStore(caCert, expandedPath);

            logger.info("✅ TrustStore créé avec succès: {}", expandedPath);

        } catch (Exception e) {
            logger.error("❌ Échec du bootstrap du certificat CA", e);
            logger.warn("L'application pourrait ne pas fonctionner correctement");
            logger.warn("Vérifiez que le serveur {} est accessible", serverUrl);
        }
    }

    /**
     * Télécharge le certificat CA depuis le serveur (sans authentification)
     */
    private String downloadCaCertificate() {
        logger.info("Connexion au serveur: {}", serverUrl);
        logger.info("Endpoint: /api/provision/ca-certificate");

        RestTemplate restTemplateForPublicEndpoint = createDefaultSslRestTemplate();
        String url = serverUrl + "/api/provision/ca-certificate";

        try {
            ResponseEntity<String> response = restTemplateForPublicEndpoint.getForEntity(url, String.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new RuntimeException("Réponse invalide du serveur: " + response.getStatusCode());
            }

            String caCert = response.getBody();
            logger.info("✓ Certificat CA téléchargé ({} bytes)", caCert.length());
            return caCert;

        } catch (Exception e) {
            logger.error("Erreur lors du téléchargement du certificat CA", e);
            throw new RuntimeException("Impossible de télécharger le certificat CA depuis " + url, e);
        }
    }

    /**
     * Crée le truststore PKCS12 à partir du certificat CA PEM
     */
    @SneakyThrows
    private void writeTrustStore(String caCertPem, String targetPath) {
        logger.info("Création du truststore...");

        // Créer le répertoire si nécessaire
        Path targetFile = Paths.get(targetPath);
        Files.createDirectories(targetFile.getParent());

        // Parser le certificat CA
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(caCertPem.getBytes())
        );

        // Afficher les informations du certificat
        logger.info("  Certificat CA:");
        logger.info("    Subject: {}", caCert.getSubjectDN());
        logger.info("    Issuer: {}", caCert.getIssuerDN());
        logger.info("    Valid from: {}", caCert.getNotBefore());
        logger.info("    Valid until: {}", caCert.getNotAfter());

        // Vérifier la validité
        caCert.checkValidity();

        // Créer le truststore PKCS12
        KeyStore truststore = KeyStore.getInstance("PKCS12");
        truststore.load(null, null); // Créer un nouveau truststore vide
        truststore.setCertificateEntry("asin-etoken-ca", caCert);

        // Sauvegarder le truststore
        try (FileOutputStream fos = new FileOutputStream(targetPath)) {
            truststore.store(fos, truststorePassword.toCharArray());
        }

        logger.info("✓ TrustStore créé: {}", targetPath);

        // Sauvegarder aussi le certificat en PEM
        Path certPemPath = targetFile.getParent().resolve("ca-certificate.pem");
        try (FileWriter writer = new FileWriter(certPemPath.toFile())) {
            writer.write(caCertPem);
        }

        logger.info("✓ Certificat CA sauvegardé: {}", certPemPath);
    }

    /**
     * Crée un RestTemplate dont certificat et nom d'hôte sont vérifiés par les réglages par défaut de la JVM
     * UNIQUEMENT pour le bootstrap initial
     * Modifie la configuration SSL par défaut de HttpsURLConnection
     *
     * @return RestTemplate
     */
    private RestTemplate createDefaultSslRestTemplate() {
        try {
            final TrustManager[] trustManagers = new TrustManager[]{new JvmDefaultTrustManager(this)};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            HostnameVerifier hostnameVerifier = new JvmDefaultHostnameVerifier(this);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            SimpleClientHttpRequestFactory simpleClient = new SimpleClientHttpRequestFactory();
            simpleClient.setConnectTimeout(10000);
            simpleClient.setReadTimeout(10000);

            logger.debug("RestTemplate insecure créé (BOOTSTRAP UNIQUEMENT)");
            return new RestTemplate(simpleClient);

        } catch (Exception e) {
            throw new RuntimeException("Impossible de créer RestTemplate insecure", e);
        }
    }

    /**
     * Charge un keystore depuis un fichier
     * Si le fichier n'existe pas, retourne un keystore vide (sera créé après provisioning)
     *
     * @param path Chemin du keystore
     * @param password Mot de passe
     * @return KeyStore chargé ou vide
     */
    @SneakyThrows
    private KeyStore loadKeyStore(String path, String password) {
        File file = new File(path);

        // Si le fichier n'existe pas, créer un keystore vide
        if (!file.exists()) {
            logger.warn("Fichier keystore/truststore n'existe pas: {}", path);
            logger.warn("Le fichier sera créé lors du provisioning initial");

            // Créer un keystore vide en mémoire
            KeyStore emptyKeyStore = KeyStore.getInstance("PKCS12");
            emptyKeyStore.load(null, null); // Initialiser vide

            return emptyKeyStore;
        }

        // Le fichier existe, le charger normalement
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        try (InputStream is = new FileInputStream(file)) {
            keyStore.load(is, password.toCharArray());
        }

        return keyStore;
    }

    /**
     * Expand ${user.home} dans le chemin
     */
    private String expandUserHome(String path) {
        if (path == null) return null;

        if (path.contains("${user.home}")) {
            String userHome = System.getProperty("user.home");
            return path.replace("${user.home}", userHome);
        }

        return path;
    }
}
