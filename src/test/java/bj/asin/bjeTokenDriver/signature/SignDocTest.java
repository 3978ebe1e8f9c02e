/*
 * Tests SignDoc directly with a throwaway self-signed RSA key and a small PNG, covering rules that
 * the controller tests do not reach. keyAndImage builds the key, the certificate chain and the
 * image once per class. Before each test, twoPagePdf creates a fresh storage root and a two-page
 * A4 PDF named doc.pdf in the JUnit temp directory. The first test signs page 2 with an
 * image-and-text appearance plus a paraph, then reopens the result with PDFBox to check the field
 * name, the appearance text and which pages received the paraph image. The second test feeds an
 * unparseable PDF and checks that no signed file is left behind.
 */
package bj.asin.bjeTokenDriver.signature;

import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.storages.FileSystemStorageService;
import bj.asin.bjeTokenDriver.storages.StorageProperties;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.PdfSigner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Règles de SignDoc que les contrôleurs n'atteignent pas : paraphe sur les autres pages, texte et nom du
 * champ tirés du CN, PDF d'entrée illisible.
 */
class SignDocTest {

    /**
     * The CN here drives both the "JD-" field-name prefix and the "Jean Dupont" appearance text
     * asserted below, so changing it means changing those assertions too.
     */
    private static final String SUBJECT = "CN=Jean Dupont, O=ASIN, C=BJ";
    /**
     * Set once by keyAndImage and shared read-only by every test, so the 2048-bit key generation
     * runs only once per class.
     */
    private static PrivateKey key;
    private static Certificate[] chain;
    private static byte[] png;

    /**
     * A new directory is injected for each test, so each test's storage root and input PDF are
     * isolated from the others.
     */
    @TempDir
    Path dir;
    private SignDoc signDoc;
    private Path input;

    @BeforeAll
    static void keyAndImage() throws Exception {
        // Registers BouncyCastle so that the "BC" provider name passed to SignDoc resolves to a
        // provider.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(SUBJECT);
        // The certificate is self-signed: issuer and subject are the same name, the serial number
        // is 10, and it is valid from now for 86,400,000 ms, which is one day.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // Key and certificate go through an in-memory PKCS12 store with PIN "pin", so SignDoc
        // receives a key and chain obtained from KeyStore lookups.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; without it, setKeyEntry throws
        // KeyStoreException.
        ks.load(null, null);
        ks.setKeyEntry("test", pair.getPrivate(), "pin".toCharArray(), new Certificate[]{cert});
        key = (PrivateKey) ks.getKey("test", "pin".toCharArray());
        chain = ks.getCertificateChain("test");

        // A 60x30 ARGB image with a filled blue oval, encoded as PNG and used both as the
        // signature image and as the paraph image.
        BufferedImage image = new BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillOval(0, 0, 60, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
    }

    @BeforeEach
    void twoPagePdf() throws Exception {
        // Storage goes into a "storage" subfolder of the temp dir, kept apart from doc.pdf, which
        // sits directly in the temp dir.
        StorageProperties properties = new StorageProperties();
        properties.setLocation(dir.resolve("storage").toString());
        signDoc = new SignDoc(new FileSystemStorageService(properties));
        input = dir.resolve("doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Each page carries its own "Page n" text, so the paraph assertion can tell page 1
            // from page 2.
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                }
            }
            doc.save(input.toFile());
        }
    }

    @Test
    void signPdfWithAppearanceImageTextOnPage2WithParaph() throws Exception {
        Path out = dir.resolve("out_sign.pdf");
        // The signature box is at (100,100), 240x80, on page 2; the same PNG is the paraph, in a
        // 40x20 box at (20,20). The three trailing arguments are left null.
        signDoc.signPdfWithAppearance(input.toString(), SUBJECT, out.toString(), SignType.IMAGE_TEXT, chain, key,
                DigestAlgorithms.SHA256, "BC", PdfSigner.CryptoStandard.CADES, "Reason", "Location",
                new Rectangle(100, 100, 240, 80), ImageDataFactory.create(png), 2,
                ImageDataFactory.create(png), new Rectangle(20, 20, 40, 20), null, null, null);

        // Fichiers d'entrée et -presign effacés après la signature
        assertFalse(Files.exists(input));
        assertFalse(Files.exists(dir.resolve("doc-presign.pdf")));
        try (PDDocument doc = Loader.loadPDF(out.toFile())) {
            // Only the first signature field is inspected; the document is expected to hold just
            // the field added by this call.
            PDSignatureField field = doc.getSignatureFields().get(0);
            // The expected prefix matches the initials of the CN "Jean Dupont"; the rest of the
            // field name is not checked.
            assertTrue(field.getPartialName().startsWith("JD-"));
            PDAppearanceStream appearance = field.getWidgets().get(0).getAppearance().getNormalAppearance().getAppearanceStream();
            // Only the text up to "le " is compared, because what follows it changes from one run
            // to the next.
            assertTrue(shownText(appearance).startsWith("Document signé numériquement par Jean Dupont le "));
            // Paraphe sur la page 1 seulement
            assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
            assertFalse(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    void corruptInputFailsWithoutSignedFile() throws Exception {
        // The content starts with a valid PDF header but has no real body, so the failure happens
        // while the document is read during signing.
        Files.write(input, "%PDF-1.7\nceci n'est pas un PDF".getBytes());
        Path out = dir.resolve("out_sign.pdf");
        // Any exception type is accepted; what matters is that the failure leaves no output file,
        // which the next assertion checks.
        assertThrows(Exception.class, () -> signDoc.signPdfWithReasonLocation(input.toString(), out.toString(), SUBJECT,
                chain, key, DigestAlgorithms.SHA256, "BC", PdfSigner.CryptoStandard.CADES, null, null, null));
        assertFalse(Files.exists(out));
    }

    /**
     * Tokenises the appearance content stream and joins each top-level COSString operand with
     * spaces, in stream order. Strings nested inside TJ arrays are COSArray tokens, so the filter
     * skips them.
     */
    private static String shownText(PDAppearanceStream appearance) throws Exception {
        return new PDFStreamParser(appearance).parse().stream()
                .filter(COSString.class::isInstance)
                .map(t -> ((COSString) t).getString())
                .collect(Collectors.joining(" "));
    }
}
