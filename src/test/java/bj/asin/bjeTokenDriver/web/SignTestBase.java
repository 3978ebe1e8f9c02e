package bj.asin.bjeTokenDriver.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import stub.etoken.EtokenServer;

/**
 * Contrôleurs de signature dans le contexte complet, avec les remplaçants du token et du magasin
 * Windows-MY (stubs/make-cert-standins.sh) et un site appelant approuvé.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:signature;DB_CLOSE_DELAY=-1", "etoken.server.url=https://localhost:9",
        "etoken.sync.enabled=false", "storage.location=target/sign-test-${random.uuid}"})
@AutoConfigureMockMvc
abstract class SignTestBase {

    // Sent as Referer by the tests, and the site whose decision approveSite records each time.
    static final String SITE = "https://site-signe.example/page";
    // Used both as the certificate alias sent at start and as text that must appear in the
    // signer's subject.
    static final String SUBSTANTIAL = "Agent Test SUBSTANTIAL";
    /** Port de l'horodateur (TSA du remplaçant du serveur eToken), le même pour tout contexte en cache */
    static final int TSA_PORT = freePort();
    private SSLSocketFactory appFactory;

    @Autowired
    MockMvc mvc;
    @Autowired
    ConsentService consentService;

    static {
        // Dialogues du consentement et du PIN, comme l'application (headless(false))
        System.setProperty("java.awt.headless", "false");
    }

    @DynamicPropertySource
    static void tsa(DynamicPropertyRegistry registry) {
        registry.add("etoken.tsa.url", () -> "https://localhost:" + TSA_PORT + "/tsa");
    }

    @BeforeAll
    static void standIns() throws Exception {
        // A new temporary folder means a new Authority and so a new CA each time a test class
        // starts. This is why approveSite takes the trust context from the running server rather
        // than caching it.
        EtokenServer.start(TSA_PORT, Files.createTempDirectory("tsa"));
        // Remplaçants du pom (SOFTHSM2_CONF, bj.windowsmy.file), créés s'ils manquent
        if (!new File(System.getProperty("bj.windowsmy.file")).exists()) {
            // The script receives the folder that holds the SoftHSM config file. assertEquals on
            // its exit code fails the class setup if it does not exit with 0.
            String dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-cert-standins.sh", dir).inheritIO().start().waitFor());
        }
    }

    @AfterAll
    static void stopTsa() {
        // EtokenServer is a static singleton, so it must be stopped before the next class calls
        // start on it.
        EtokenServer.stop();
    }

    // Port 0 lets the system choose a free port. The socket is closed by try-with-resources before
    // returning, which leaves the port unbound for EtokenServer.start.
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @BeforeEach
    void approveSite() throws Exception {
        // Renewed before every test, so each test starts with SITE approved whatever earlier tests
        // did.
        consentService.recordDecision(SITE, true, 60);
        // Confiance en la CA de la TSA, à la place de celle que le contexte a posée au démarrage
        appFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This must come after saving the current factory, because setDefaultSSLSocketFactory
        // replaces it for every HttpsURLConnection in the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(EtokenServer.sslContext().getSocketFactory());
    }

    @AfterEach
    void endSessions() {
        // Runs after each test so that no session carries over to the next one.
        AutonomousCallbackHandler.endAllSessions();
        HttpsURLConnection.setDefaultSSLSocketFactory(appFactory);
    }

    // Builds an unsigned PDF of two blank pages with PDFBox's default page size, saved to memory.
    static byte[] twoPagePdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(out);
            return out.toByteArray();
        }
    }

    static String pngDataUrl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so this is a 40 by 20 black PNG.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Vérifie chaque signature CMS du PDF et son horodatage, et renvoie le certificat du signataire de la dernière. */
    static X509Certificate verifiedSigner(byte[] pdf) throws Exception {
        // Stays null only if there are no signatures, but that case throws first. So on return it
        // is the certificate of the last signature in the list.
        X509Certificate signer = null;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            if (signatures.isEmpty()) {
                throw new AssertionError("PDF sans signature");
            }
            for (PDSignature signature : signatures) {
                // The signature is detached. The signed content is the byte ranges of the PDF that
                // getSignedContent returns, and the Contents entry is parsed as a DER ContentInfo.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                        ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
                // Only the first signer of each CMS, and the first certificate matching its SID,
                // are checked.
                SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(info.getSID()).iterator().next();
                if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                    throw new AssertionError("Signature invalide");
                }
                // getUnsignedAttributes gives null when the signer has no unsigned attributes,
                // which is turned into a missing timestamp.
                Attribute timeStamp = info.getUnsignedAttributes() == null ? null
                        : info.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                // The timestamp must cover the signature value itself: its message imprint is
                // compared with the SHA-256 of info.getSignature(). A token made with another
                // digest algorithm would therefore fail here.
                if (timeStamp == null || !Arrays.equals(MessageDigest.getInstance("SHA-256").digest(info.getSignature()),
                        new TimeStampToken(ContentInfo.getInstance(timeStamp.getAttrValues().getObjectAt(0)))
                                .getTimeStampInfo().getMessageImprintDigest())) {
                    throw new AssertionError("Signature sans horodatage de sa valeur");
                }
                // This is overwritten on each pass, which is how the last signature's certificate
                // is the one returned.
                signer = new JcaX509CertificateConverter().getCertificate(holder);
            }
        }
        return signer;
    }
}
