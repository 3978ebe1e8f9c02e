package bj.asin.bjeTokenDriver.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Contrôleurs de signature dans le contexte complet, avec les remplaçants du token et du magasin
 * Windows-MY (stubs/make-cert-standins.sh) et un site appelant approuvé.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:signature;DB_CLOSE_DELAY=-1", "etoken.server.url=https://localhost:9",
        "etoken.sync.enabled=false", "storage.location=target/sign-test-${random.uuid}"})
@AutoConfigureMockMvc
abstract class SignTestBase {

    static final String SITE = "https://site-signe.example/page";
    static final String SUBSTANTIAL = "Agent Test SUBSTANTIAL";

    @Autowired
    MockMvc mvc;
    @Autowired
    ConsentService consentService;

    static {
        // Dialogues du consentement et du PIN, comme l'application (headless(false))
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeAll
    static void standIns() throws Exception {
        // Remplaçants du pom (SOFTHSM2_CONF, bj.windowsmy.file), créés s'ils manquent
        if (!new File(System.getProperty("bj.windowsmy.file")).exists()) {
            String dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-cert-standins.sh", dir).inheritIO().start().waitFor());
        }
    }

    @BeforeEach
    void approveSite() {
        consentService.recordDecision(SITE, true, 60);
    }

    @AfterEach
    void endSessions() {
        AutonomousCallbackHandler.endAllSessions();
    }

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
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Vérifie chaque signature CMS du PDF et renvoie le certificat du signataire de la dernière. */
    static X509Certificate verifiedSigner(byte[] pdf) throws Exception {
        X509Certificate signer = null;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            if (signatures.isEmpty()) {
                throw new AssertionError("PDF sans signature");
            }
            for (PDSignature signature : signatures) {
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                        ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
                SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(info.getSID()).iterator().next();
                if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                    throw new AssertionError("Signature invalide");
                }
                signer = new JcaX509CertificateConverter().getCertificate(holder);
            }
        }
        return signer;
    }
}
