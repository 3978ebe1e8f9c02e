/*
 * Runs the full application context, on an in-memory H2 database with a one-hour sync interval,
 * against an eToken server started in-process before the context exists, so the driver's startup
 * performs a true first start against it. Tests run in a fixed order and share state: the server's
 * per-endpoint request counters, the files under .bj-etoken in the home folder, the machine id and
 * the issued certificate carry from one test to the next. Later tests stop and restart the server,
 * swap JVM trust settings or set fields by reflection, and most put the previous value back in a
 * finally block.
 */
package bj.asin.bjeTokenDriver.services.server;

import static bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus.FAILED;
import static bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus.NEW;
import static bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus.SYNCED;
import static org.junit.jupiter.api.Assertions.*;

import bj.asin.bjeTokenDriver.config.BeanConfig;
import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;
import bj.asin.bjeTokenDriver.services.EventApiService;
import bj.asin.bjeTokenDriver.services.auth.AutoProvisioningService;
import bj.asin.bjeTokenDriver.services.auth.DeviceAuthService;
import bj.asin.bjeTokenDriver.services.auth.JwtTokenManager;
import bj.asin.bjeTokenDriver.services.auth.SecureCredentialStore;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;
import bj.asin.bjeTokenDriver.services.keychain.impl.FallbackKeychainServiceImpl;
import bj.asin.bjeTokenDriver.signature.BJeTokenLogger;
import bj.asin.bjeTokenDriver.utils.BJeTokenSchedule;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.ServletRequestAttributes;
import stub.etoken.EtokenServer;

/**
 * Travaux du driver avec le serveur eToken : le remplaçant (stubs/etoken-server) est démarré par le test
 * et le contexte de l'application fait son premier démarrage contre lui.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:etoken-jobs;DB_CLOSE_DELAY=-1",
        "etoken.sync.interval=3600000"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EtokenServerJobsTest {

    // Driver's own data folder; the files deleted from it before the context starts make the
    // startup behave as a first start.
    private static final Path HOME = Paths.get(System.getProperty("user.home"), ".bj-etoken");
    // Password of the server's authority store, shared by the keystores this class builds.
    private static final char[] PASSWORD = "changeit".toCharArray();
    // Server state folder, kept so the server can be restarted on it and its authority.p12 can be
    // read.
    private static Path data;
    // Port chosen by the system on first start, reused on restart so the URLs given to the context
    // still reach the server.
    private static int port;

    @Autowired MachineIDService machine;
    @Autowired SecureCredentialStore credentials;
    @Autowired ProvisioningClient provisioning;
    @Autowired CertificateManagerServiceImpl certificates;
    @Autowired AutoProvisioningService autoProvisioning;
    @Autowired StartupInitializationService startup;
    @Autowired DeviceAuthService auth;
    @Autowired JwtTokenManager tokens;
    @Autowired EventApiService api;
    @Autowired EventSyncService sync;
    @Autowired BJeTokenLogger signLogger;
    @Autowired BJETokenSignLogRepository signLogs;
    @Autowired SignatureHistoryRepository histories;
    @Autowired SitePermissionService permissionService;
    @Autowired ConsentService consentService;
    @Autowired SitePermissionRepository permissions;
    @Autowired BJeTokenSchedule schedule;
    @Autowired Preferences preferences;
    @Autowired CABootstrapService caBootstrap;
    @Autowired @Qualifier("restTemplateWithUnsafeSSL") RestTemplate serverTemplate;
    @Autowired HttpComponentsClientHttpRequestFactory serverRequestFactory;

    // Runs before the application context is created. The deletions and the server start must
    // happen here so the context's startup beans see an empty driver folder and a running server.
    @DynamicPropertySource
    static void serveurEtoken(DynamicPropertyRegistry registry) throws Exception {
        // Premier démarrage : ni truststore, ni secret, ni certificat client chez le driver
        for (String file : new String[]{"truststore.p12", "ca-certificate.pem", "jwt-credentials.enc", "keystore/keystore.p12"}) {
            Files.deleteIfExists(HOME.resolve(file));
        }
        data = Files.createTempDirectory("etoken-stub");
        // Port 0 lets the system pick a free port, read back on the next line.
        EtokenServer.start(0, data);
        port = EtokenServer.port();
        // Comme au lancement du driver (-Djavax.net.ssl.trustStore) : la JVM fait confiance à la CA du serveur
        System.setProperty("javax.net.ssl.trustStore", EtokenServer.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Both property names get the same URL, so every component configured with either one
        // reaches this server.
        registry.add("etoken.server.url", () -> "https://localhost:" + port);
        registry.add("etoken.base-url", () -> "https://localhost:" + port);
    }

    @AfterAll
    static void stopServer() {
        EtokenServer.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    // Reads the CA key from the truststore the driver wrote on first start, so verifying a
    // certificate with it proves the server's CA signed it.
    private static PublicKey caKey() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(HOME.resolve("truststore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        return trust.getCertificate("asin-etoken-ca").getPublicKey();
    }

    /** Keystore PKCS12 d'une clé neuve sous l'alias donné, avec son certificat émis par la CA du serveur eToken. */
    private static KeyStore issuedKeyStore(String alias, String subject) throws Exception {
        // The CA key and certificate come from authority.p12 in the server folder. The serial is
        // the current time in milliseconds, and validity runs from one minute ago to 86_400_000 ms
        // (24 h) ahead, so the certificate is valid as soon as it is made.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyStore authority = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("authority.p12"))) {
            authority.load(in, PASSWORD);
        }
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                (X509Certificate) authority.getCertificate("ca"), BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000), new X500Principal(subject), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) authority.getKey("ca", PASSWORD))));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loading with null yields an empty store, which must happen before setKeyEntry can be
        // called.
        keys.load(null, null);
        keys.setKeyEntry(alias, pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
        return keys;
    }

    /** Téléchargement de la CA au premier démarrage, vers un truststore neuf, depuis le serveur donné. */
    private boolean bootstrapCreatesTrustStore(String url) throws Exception {
        // Points caBootstrap by reflection at the given URL and at a path in a new temporary
        // folder, then runs its startup hook. A false result means the bootstrap refused that
        // server and wrote no truststore.
        Path trustStore = Files.createTempDirectory("bootstrap").resolve("truststore.p12");
        ReflectionTestUtils.setField(caBootstrap, "serverUrl", url);
        ReflectionTestUtils.setField(caBootstrap, "trustStorePath", trustStore.toString());
        caBootstrap.onApplicationStarted();
        return Files.exists(trustStore);
    }

    @Test
    @Order(1)
    void premierDemarrageCreeLeTruststoreEnregistreLeDeviceEtProvisionneLeCertificat() throws Exception {
        // The startup already ran during context creation, so this test only checks its effects.
        // There was one registration, a secret is stored under the machine id, a valid access
        // token exists, and a certificate is signed by the server CA with the machine id as CN.
        assertEquals(1, EtokenServer.received("register"));
        assertTrue(credentials.hasSecret(machine.getMachineId()));
        assertNotNull(tokens.getValidAccessToken());
        assertTrue(provisioning.isProvisioned());
        X509Certificate client = certificates.loadClientCertificate();
        client.verify(caKey());
        assertEquals("CN=" + machine.getMachineId(), client.getSubjectX500Principal().getName());
    }

    @Test
    @Order(2)
    void secondDemarrageSeConnecteEtGardeLeCertificat() throws Exception {
        // Clears the tokens and reruns both startup steps as a second start would. The counts show
        // one login, no second registration and no new certificate request, and the serial is
        // unchanged.
        BigInteger serial = certificates.loadClientCertificate().getSerialNumber();
        tokens.clearTokens();
        autoProvisioning.provisionOnStartup();
        startup.initialize();
        assertEquals(1, EtokenServer.received("login"));
        assertEquals(1, EtokenServer.received("register"));
        assertEquals(1, EtokenServer.received("certificates"));
        assertEquals(serial, certificates.loadClientCertificate().getSerialNumber());
        assertNotNull(tokens.getValidAccessToken());
    }

    @Test
    @Order(3)
    void secondEnregistrementRefuse409EtMauvaisSecret401() {
        // Both failures are expected as exceptions carrying the server's messages, one for
        // registering an already known machine id and one for a wrong secret.
        String id = machine.getMachineId();
        Exception conflict = assertThrows(Exception.class, () -> auth.register(RegistrationRequest.builder().machineId(id).build()));
        assertEquals("Device déjà enregistré", conflict.getMessage());
        Exception refused = assertThrows(Exception.class, () -> auth.login(LoginRequest.builder().machineId(id).secret("faux").build()));
        assertEquals("Credentials invalides", refused.getMessage());
    }

    @Test
    @Order(4)
    void jetonExpireRafraichiPuisJetonRefuseParLeServeur() throws Exception {
        int refreshes = EtokenServer.received("refresh");
        // A 10-second lifetime falls within the refresh window, so the next protected call
        // refreshes first and raises the refresh count by exactly one.
        tokens.setTokens(tokens.getAccessToken(), tokens.getRefreshToken(), 10);
        assertTrue(api.fetchProtectedData("/api/events").contains("register"));
        assertEquals(refreshes + 1, EtokenServer.received("refresh"));
        assertTrue(api.checkHealth());
        assertTrue(api.sendEvents(List.of(Map.of("type", "TEST"))));
        assertEquals(1, EtokenServer.received("events"));

        // The accepted token is kept so it can be put back at the end; later tests need it.
        String valid = tokens.getAccessToken();
        // The server does not know this token. sendEvents reports false instead of throwing, while
        // fetchProtectedData throws with the message checked below.
        tokens.setTokens("jeton.inconnu.du-serveur", tokens.getRefreshToken(), 3600);
        assertFalse(api.sendEvents(List.of(Map.of("type", "TEST"))));
        Exception e = assertThrows(Exception.class, () -> api.fetchProtectedData("/api/events"));
        assertEquals("Authentification requise", e.getMessage());
        tokens.setTokens(valid, tokens.getRefreshToken(), 3600);
    }

    @Test
    @Order(5)
    void synchronisationEnvoieLesDonneesPuisFailedSansServeurEtRenvoiEnsuite() throws Exception {
        // Binds a mock servlet request to this thread, since logSign is called here outside any
        // web request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        signLogger.logSign(AssuranceLevel.HIGH, SignType.IMAGE, "CN=Signataire", 1, 1);
        histories.save(new SignatureHistory("https://site.test", "doc.pdf", AssuranceLevel.HIGH, SignType.IMAGE, "s1", "cle", "127.0.0.1", true));
        permissionService.approve("https://site.test", 60);
        consentService.updateDefaultConfig(30);
        // One sync run posts each of the four kinds of data once to its endpoint, and all sign
        // logs and permissions end SYNCED.
        sync.sync();
        assertEquals(1, EtokenServer.received("events/batch"));
        assertEquals(1, EtokenServer.received("signature-histories"));
        assertEquals(1, EtokenServer.received("site-permissions"));
        assertEquals(1, EtokenServer.received("consent-configs"));
        assertTrue(signLogs.findAll().stream().allMatch(l -> l.getSynchronizationStatus() == SYNCED));
        assertTrue(permissions.findAll().stream().allMatch(p -> p.getSynchronizationStatus() == SYNCED));

        // With the server down, the new history ends FAILED. A sign log created then and synced
        // again also ends FAILED and is the only FAILED log.
        EtokenServer.stop();
        SignatureHistory offline = histories.save(new SignatureHistory("https://site.test", "hors-ligne.pdf", AssuranceLevel.LOW, SignType.IMAGE, "s2", "cle", "127.0.0.1", true));
        sync.sync();
        assertEquals(FAILED, histories.findById(offline.getId()).orElseThrow().getSynchronizationStatus());
        signLogger.logSign(AssuranceLevel.LOW, SignType.IMAGE, "CN=Signataire", 2, 2);
        sync.sync();
        assertEquals(1, signLogs.countByStatus(FAILED));

        // Restarts on the same port and folder. The server's counters begin again from zero, so
        // the 1s below count only the retry run. That run sends every FAILED and NEW row, and none
        // is left in either state.
        EtokenServer.start(port, data);
        sync.sync();
        assertEquals(0, signLogs.countByStatus(FAILED) + signLogs.countByStatus(NEW));
        assertEquals(SYNCED, histories.findById(offline.getId()).orElseThrow().getSynchronizationStatus());
        assertEquals(1, EtokenServer.received("events/batch"));
        assertEquals(1, EtokenServer.received("signature-histories"));
    }

    @Test
    @Order(6)
    void seuilAuDelaDesJoursRestantsRenouvelleLeCertificat() throws Exception {
        BigInteger before = certificates.loadClientCertificate().getSerialNumber();
        // A 400-day threshold is above the days the current certificate has left, so
        // verifyCertificate must renew it. The finally block restores 30 so later tests see the
        // normal threshold.
        ReflectionTestUtils.setField(certificates, "renewalThresholdDays", 400);
        try {
            certificates.verifyCertificate();
        } finally {
            ReflectionTestUtils.setField(certificates, "renewalThresholdDays", 30);
        }
        X509Certificate renewed = certificates.loadClientCertificate();
        assertNotEquals(before, renewed.getSerialNumber());
        renewed.verify(caKey());
        assertTrue(provisioning.isProvisioned());
    }

    @Test
    @Order(7)
    void versionWindowsPlusRecenteSignaleeParLaVerificationDeMiseAJour() throws Exception {
        // The served version list gives Linux versionCode 9 and Windows codes 2 and 1. The
        // expected "2" at the end shows the check reads the Windows entry, not the Linux one.
        Files.writeString(data.resolve("bj-etoken.json"), "[{\"os\":\"Linux\",\"files\":[{\"versionCode\":9}]},"
                + "{\"os\":\"Windows\",\"files\":[{\"versionCode\":2},{\"versionCode\":1}]}]");
        // Removing these keys clears any earlier check result, so the value read at the end can
        // come only from this run.
        for (String key : new String[]{"last_check_bjetoken_version", "next_bjetoken_version_alert", "bjetoken_version_available"}) {
            preferences.remove(key);
        }
        // Le driver lancé reçoit le truststore du serveur (-Djavax.net.ssl.trustStore) : même confiance ici
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // For the duration of the check, the default HttpsURLConnection factory is replaced by one
        // built from the server's SSL context, and the previous factory is restored afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(EtokenServer.sslContext().getSocketFactory());
        try {
            schedule.checkBjeTokenVersion(); // @Async
            // The check runs asynchronously, so this polls every 100 ms, up to 100 times (about 10
            // s), until the preference appears.
            for (int i = 0; i < 100 && preferences.get("bjetoken_version_available", null) == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
        assertEquals("2", preferences.get("bjetoken_version_available", null));
    }

    @Test
    @Order(8)
    void serveurAuCertificatPourUnAutreHoteRefuse() throws Exception {
        // The key is issued by the same server CA but for CN=autre-hote. The test server built
        // from it serves the driver's CA PEM on every path. Every RestTemplate must fail with
        // ResourceAccessException and the bootstrap must create no truststore, so a CA-signed
        // certificate for another host is refused.
        KeyStore keys = issuedKeyStore("tls", "CN=autre-hote");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the key managers are given; null trust managers and random source take the JSSE
        // defaults.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer other = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(context));
        other.createContext("/", exchange -> {
            byte[] pem = Files.readAllBytes(HOME.resolve("ca-certificate.pem"));
            exchange.sendResponseHeaders(200, pem.length);
            exchange.getResponseBody().write(pem);
            exchange.close();
        });
        other.start();
        String url = "https://localhost:" + other.getAddress().getPort();
        try {
            // Covers the qualified server bean, a new template on the shared request factory and
            // BeanConfig's default template.
            for (RestTemplate template : new RestTemplate[]{serverTemplate, new RestTemplate(serverRequestFactory),
                    BeanConfig.createDefaultSslRestTemplate()}) {
                assertThrows(ResourceAccessException.class, () -> template.getForObject(url + "/api/health", String.class));
            }
            assertFalse(bootstrapCreatesTrustStore(url));
        } finally {
            other.stop(0);
        }
    }

    @Test
    @Order(9)
    void serveurHorsDuMagasinDeConfianceRefuse() throws Exception {
        String url = "https://localhost:" + port;
        // The JVM truststore now points at the JDK's cacerts, which lacks the server CA. A
        // template created now, and the bootstrap, must both refuse the real server.
        System.setProperty("javax.net.ssl.trustStore", Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        try {
            assertThrows(ResourceAccessException.class, () -> BeanConfig.createDefaultSslRestTemplate().getForObject(url + "/api/health", String.class));
            assertFalse(bootstrapCreatesTrustStore(url));
        } finally {
            // Restores the server truststore for later tests.
            System.setProperty("javax.net.ssl.trustStore", EtokenServer.trustStore().toString());
        }
    }

    @Test
    @Order(10)
    void ancienKeystoreMigreSansEcraserLeCertificatEmis() throws Exception {
        // Builds a keystore in the older layout, with alias client-cert and subject
        // CN=ancien-poste, in a temp file. client-cert is then removed from the keychain before
        // getCertificate reads from that file. The final check shows the certificate loaded
        // afterwards still names the machine id, not the old subject.
        KeyStore legacy = issuedKeyStore("client-cert", "CN=ancien-poste");
        Path file = Files.createTempDirectory("legacy").resolve("client-keystore.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            legacy.store(out, PASSWORD);
        }
        KeychainServiceFactory.getInstance().deleteEntry("client-cert");
        // The configured keystorePath is saved and restored in the finally block, so later tests
        // see the normal path.
        Object configured = ReflectionTestUtils.getField(provisioning, "keystorePath");
        ReflectionTestUtils.setField(provisioning, "keystorePath", file.toString());
        try {
            provisioning.getCertificate();
        } finally {
            ReflectionTestUtils.setField(provisioning, "keystorePath", configured);
        }
        assertEquals("CN=" + machine.getMachineId(), certificates.loadClientCertificate().getSubjectX500Principal().getName());
    }

    @Test
    @Order(11)
    void trousseauDeRepliRelitSesClesApresChangementDuNomDeLUtilisateur() throws Exception {
        KeychainService keychain = KeychainServiceFactory.getInstance();
        // One fallback keychain instance stores the client key under a new alias. A new instance
        // then reads it back while user.name is changed, and the non-null key shows the lookup
        // still finds it under a different user name.
        new FallbackKeychainServiceImpl().storeKey("renommage", keychain.loadPrivateKey("client-cert"), keychain.loadCertificate("client-cert"));
        String user = System.getProperty("user.name");
        System.setProperty("user.name", user + "-renomme");
        try {
            assertNotNull(new FallbackKeychainServiceImpl().loadPrivateKey("renommage"));
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    @Order(12)
    void journauxNouveauxTousMarquesParLaSynchronisationDuPlanificateur() {
        // Same thread request binding as in the sync test. The scheduler's syncNewSignLogs must
        // leave no log NEW.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        signLogger.logSign(AssuranceLevel.LOW, SignType.IMAGE, "CN=Signataire", 3, 3);
        schedule.syncNewSignLogs();
        assertEquals(0, signLogs.countByStatus(NEW));
    }

    @Test
    @Order(13)
    void secretEcritSousLaCleDuMachineIdReluPuisRechiffreSousUneCleAleatoire() throws Exception {
        String id = machine.getMachineId();
        String secret = credentials.retrieveSecret(id);
        Path file = HOME.resolve("jwt-credentials.enc");
        // Rewrites the credentials file in the older format: AES-GCM under the SHA-256 of the
        // machine id, with a 128-bit tag, and the 12-byte nonce stored as the file's first bytes
        // (both left zero here).
        SecretKeySpec machineKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8)), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, machineKey, new GCMParameterSpec(128, new byte[12]));
        byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        byte[] old = new byte[12 + encrypted.length];
        System.arraycopy(encrypted, 0, old, 12, encrypted.length);
        Files.write(file, old);
        // The old file must still yield the secret. Afterwards the stored file fails its tag check
        // under the machine-id key, showing retrieveSecret rewrote it under a different key.
        assertEquals(secret, credentials.retrieveSecret(id));
        byte[] stored = Files.readAllBytes(file);
        cipher.init(Cipher.DECRYPT_MODE, machineKey, new GCMParameterSpec(128, stored, 0, 12));
        assertThrows(AEADBadTagException.class, () -> cipher.doFinal(stored, 12, stored.length - 12));
    }
}
