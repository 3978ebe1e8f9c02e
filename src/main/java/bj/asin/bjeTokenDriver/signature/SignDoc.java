/*
 * Signs PDF files with a private key and certificate chain through iText's PdfSigner, in three
 * variants: a visible signature with an image and optional text, a visible signature with name and
 * text, and a signature with reason and location. Each variant first rewrites the input into a
 * "-presign.pdf" copy and opens a signer in append mode over that copy, writing to the output
 * path. It can stamp a paraph image on every page but the signature page, then sets the appearance
 * and a unique field name. It signs detached, then deletes the input and the copy through the
 * storage service.
 */
package bj.asin.bjeTokenDriver.signature;

import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.storages.StorageService;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.IOcspClient;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class SignDoc {
    private static final Logger log = LoggerFactory.getLogger(SignDoc.class);

    /**
     * Used only to delete the input PDF and its temporary copy once signing has finished.
     */
    private final StorageService storageService;

    /**
     * Shared instance, safe across concurrent signings. It prints day/month/year, then "à", then a
     * 24-hour time with seconds.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy à HH:mm:ss");

    /**
     * SneakyThrows lets iText's checked IO and security exceptions propagate without being
     * declared; if any step throws, the deletions at the end do not run and both files stay on
     * disk.
     */
    @SneakyThrows
    public void signPdfWithAppearance(String inputPdfPath, String signerName, String signedPdfPath, SignType signType,
                                      Certificate[] chain, PrivateKey pk, String digestAlgorithm,
                                      String providerName, PdfSigner.CryptoStandard subfilter, String signName,
                                      String description, Rectangle rectangle, ImageData signature,
                                      int pageNumber, ImageData paraph, Rectangle paraphRectangle,
                                      Collection<byte[]> crlList, IOcspClient ocspClient, ITSAClient tsaClient) {

        // The copy sits next to the input with the last extension replaced, e.g. "/data/a.pdf"
        // becomes "/data/a-presign.pdf". A path without any dot makes lastIndexOf return -1 and
        // substring fail.
        String tmpPdfPath = inputPdfPath.substring(0, inputPdfPath.lastIndexOf(".")) + "-presign.pdf";
        // The signer reads from this rewritten copy while the result goes to signedPdfPath; the
        // input itself is not opened again.
        copyPdf(inputPdfPath, tmpPdfPath);

        PdfReader reader = new PdfReader(tmpPdfPath);
        // Append mode keeps the bytes of the copied revision and adds new content as an
        // incremental update, so earlier signatures in the file stay verifiable.
        // Files.newOutputStream creates the output or truncates an existing file.
        PdfSigner signer = new PdfSigner(reader, Files.newOutputStream(Paths.get(signedPdfPath)), new StampingProperties().useAppendMode());
        // Initials of the signer's CN, used only to build the field name.
        String signTitle = extractInitials(signerName);

        // Ajouter le paraphe image sur les autres pages
        if (paraph != null) {
            // Drawn on the signer's own document before signing, so the paraph marks are part of
            // the revision the signature covers.
            addParaphImage(signer.getDocument(), paraph, paraphRectangle, pageNumber);
        }

        PdfSignatureAppearance appearance = signer.getSignatureAppearance();

        // The visible signature goes into rectangle on pageNumber; turning off appearance reuse
        // makes iText build a fresh appearance instead of reusing one from an existing field.
        appearance
                .setReuseAppearance(false)
                .setPageRect(rectangle)
                .setSignatureGraphic(signature)
                .setPageNumber(pageNumber);

        // Initials plus the current millisecond count, such as "JD-" followed by that count, keep
        // field names distinct when one signer signs the same file more than once, unless two
        // signings fall in the same millisecond.
        signer.setFieldName(signTitle + "-" + System.currentTimeMillis());

        // Only IMAGE_TEXT adds a text block next to the image; every other sign type renders the
        // image alone.
        if (signType == SignType.IMAGE_TEXT) {
            String signerDisplayName = signerName;
            // The display name is cut out of a distinguished name: "CN=Jean Dupont, O=X" gives
            // "Jean Dupont". A name without "CN=" is shown as given.
            if (signerName.contains("CN=")) {
                signerDisplayName = signerName.substring(signerName.indexOf("CN=") + 3);

                if (signerDisplayName.contains(",")) {
                    signerDisplayName = signerDisplayName.substring(0, signerDisplayName.indexOf(","));
                }

            }
            // The time is the JVM's local time at the moment of signing, printed with the shared
            // pattern.
            appearance.setLayer2Text("Document signé numériquement par " + signerDisplayName + " le " + dateFormat.format(LocalDateTime.now()));
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
        }else appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);



        // Hashes with digestAlgorithm and signs with pk through the named security provider, while
        // BouncyCastleDigest computes the document digest.
        IExternalSignature pks = new PrivateKeySignature(pk, digestAlgorithm, providerName);
        IExternalDigest digest = new BouncyCastleDigest();

        log.info("before sign {}", System.currentTimeMillis());
        // The OCSP and timestamp clients are passed; the CRL list holds raw CRLs, not the CRL clients
        // signDetached takes. An estimated size of 0 lets iText choose the reserved signature size.
        signer.signDetached(digest, pks, chain, null, ocspClient, tsaClient, 0, subfilter);
        log.info("after sign {}", System.currentTimeMillis());

        // Both files are deleted by full path, leaving only the signed output.
        storageService.deleteFile(inputPdfPath);
        storageService.deleteFile(tmpPdfPath);
    }

    /**
     * Follows the same steps as signPdfWithAppearance but without a signature graphic; the
     * appearance shows the signer name from the certificate plus a dated text line.
     */
    @SneakyThrows
    public void signPdfWithParaphImage(String inputPdfPath, String signerName, String signedPdfPath, Certificate[] chain, PrivateKey pk, String digestAlgorithm, String providerName, PdfSigner.CryptoStandard subfilter, String signName, String description, Rectangle rectangle, int pageNumber, ImageData paraph, Rectangle paraphRectangle, Collection<byte[]> crlList, IOcspClient ocspClient, ITSAClient tsaClient) {
        String tmpPdfPath = inputPdfPath.substring(0, inputPdfPath.lastIndexOf(".")) + "-presign.pdf";
        copyPdf(inputPdfPath, tmpPdfPath);

        PdfReader reader = new PdfReader(tmpPdfPath);
        PdfSigner signer = new PdfSigner(reader, Files.newOutputStream(Paths.get(signedPdfPath)), new StampingProperties().useAppendMode());
        String signTitle = extractInitials(signerName);

        // Ajouter le paraphe image sur les autres pages
        if (paraph != null) {
            addParaphImage(signer.getDocument(), paraph, paraphRectangle, pageNumber);
        }

        PdfSignatureAppearance appearance = signer.getSignatureAppearance();

        appearance
                .setReuseAppearance(false)
                .setPageRect(rectangle)
                .setPageNumber(pageNumber);
        // This text carries no signer name because NAME_AND_DESCRIPTION already shows the name
        // taken from the signing certificate.
        appearance.setLayer2Text("Document signé numériquement le " + dateFormat.format(LocalDateTime.now()));

        signer.setFieldName(signTitle + "-" + System.currentTimeMillis());

        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION);


        IExternalSignature pks = new PrivateKeySignature(pk, digestAlgorithm, providerName);
        IExternalDigest digest = new BouncyCastleDigest();

        log.info("before sign {}", System.currentTimeMillis());
        signer.signDetached(digest, pks, chain, null, ocspClient, tsaClient, 0, subfilter);
        log.info("after sign {}", System.currentTimeMillis());

        storageService.deleteFile(inputPdfPath);
        storageService.deleteFile(tmpPdfPath);
    }

    /**
     * Sets fixed reason and location texts and no page rectangle, so the signature field has no
     * visible area on any page. The source and its copy are deleted afterwards.
     */
    @SneakyThrows
    public void signPdfWithReasonLocation(String src, String dest, String signerName, Certificate[] chain, PrivateKey pk, String digestAlgorithm, String providerName, PdfSigner.CryptoStandard subfilter, Collection<byte[]> crlList, IOcspClient ocspClients, ITSAClient tsaClient) {
        String tmpPdfPath = src.substring(0, src.lastIndexOf(".")) + "-presign.pdf";
        copyPdf(src, tmpPdfPath);

        PdfReader reader = new PdfReader(tmpPdfPath);
        PdfSigner signer = new PdfSigner(reader, Files.newOutputStream(Paths.get(dest)), new StampingProperties().useAppendMode());
        String signTitle = extractInitials(signerName);

        PdfSignatureAppearance appearance = signer.getSignatureAppearance();
        appearance.setReason("reason");
        appearance.setLocation("location");

        signer.setFieldName(signTitle + "-" + System.currentTimeMillis());

        IExternalSignature pks = new PrivateKeySignature(pk, digestAlgorithm, providerName);
        IExternalDigest digest = new BouncyCastleDigest();

        signer.signDetached(digest, pks, chain, null, ocspClients, tsaClient, 0, subfilter);
        storageService.deleteFile(src);
        storageService.deleteFile(tmpPdfPath);
    }

    private void addParaphText(PdfDocument pdfDoc, String signerName, int signedPageNumber) {
        int totalPages = pdfDoc.getNumberOfPages();
        PdfFont italicFont = PdfFontFactory.createFont("Helvetica-Oblique");
        float fontSize = 9f; // Taille réduite

        for (int i = 1; i <= totalPages; i++) {
            if (i == signedPageNumber) continue;
            PdfPage page = pdfDoc.getPage(i);
            PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

            // Absolument en bas à gauche
            canvas
                    .beginText()
                    .setFontAndSize(italicFont, fontSize)
                    .moveText(60, 10)
                    .showText("Paraphé par " + signerName)
                    .endText();
        }
    }

    // Ajouter le paraphe image sur toutes les pages sauf la page signée
    private void addParaphImage(PdfDocument pdfDoc, ImageData paraphImage, Rectangle paraphRectangle, int signedPageNumber) {
        // Pages are numbered from 1; a signedPageNumber outside that range means no page is
        // skipped and every page gets the paraph.
        int totalPages = pdfDoc.getNumberOfPages();

        for (int i = 1; i <= totalPages; i++) {
            if (i == signedPageNumber) continue;
            PdfPage page = pdfDoc.getPage(i);
            // newContentStreamBefore puts the image in a content stream placed before the existing
            // ones, so the page's own content is drawn on top of it.
            PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

            System.out.println("Paraphe page : " + i);
            // The image is scaled to fit paraphRectangle at the same coordinates on each page and
            // embedded inline, so its data is written again into every page's content.
            canvas.addImageFittedIntoRectangle(paraphImage, paraphRectangle, true);

        }
    }

    /**
     * Opening with a reader and a writer and closing at once writes a full copy of the PDF through
     * iText; an IO failure is rethrown unchecked.
     */
    private void copyPdf(String srcPath, String tmpPath) {
        try {
            // Copie du PDF pour signature
            PdfReader reader = new PdfReader(srcPath);
            PdfDocument pdfDoc = new PdfDocument(reader, new PdfWriter(tmpPath), new StampingProperties().useAppendMode());
            pdfDoc.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the text before the first comma, keeps what follows "CN=", and joins the first letter
     * of each space-separated word: "CN=Jean Dupont, O=X" gives "JD". Only the text before the
     * first comma is searched, so the CN must come first in the subject.
     */
    public String extractInitials(String subject) {
        // Supposons que subject ait le format "CN=Prénom Nom, O=..." etc.
        String cn = subject.contains(",") ? subject.substring(0, subject.indexOf(",")) : subject;

        // Extraire la partie juste après "CN="
        String dn = cn.substring(cn.indexOf("CN=") + 3);

        // Séparer en mots
        String[] words = dn.split(" ");

        StringBuilder initials = new StringBuilder();
        for (String word : words) {
            // Trimming and skipping empty pieces ignores the empty strings that split(" ") returns
            // for repeated spaces.
            if (!word.trim().isEmpty()) {
                initials.append(word.trim().charAt(0));
            }
        }

        // An empty or all-space name yields an empty string, so the field name becomes "-"
        // followed by the timestamp.
        return initials.toString();
    }

}
