/*
 * Adds a document timestamp to an existing PDF using iText's PdfSigner and a BouncyCastle TSA
 * client. The result goes to a new file written in append mode, so the source content and any
 * earlier signatures are kept as an incremental update. main runs it with fixed inputs and builds
 * the destination name from the source path.
 */
package bj.asin.bjeTokenDriver.utils;

import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import lombok.SneakyThrows;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfTimestampExample {

    @SneakyThrows
    public static void signWithTimestamp(String src, String dest, String tsaUrl, int estimatedSize) {
        // Enregistrer le provider BouncyCastle
        if (Security.getProvider("BC") == null) {
            // BouncyCastle is registered only when no "BC" provider exists, so repeated calls do
            // not add it twice.
            Security.addProvider(new BouncyCastleProvider());
        }

        // No username or password is sent to the TSA; estimatedSize is the space reserved for the
        // timestamp token, and SHA-256 is the digest requested.
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(tsaUrl, null, null, estimatedSize, "SHA-256");

        // Déclarer les ressources en dehors du try-with-resources
        PdfReader pdfReader = null;
        FileOutputStream fos = null;
        PdfSigner signer = null;

        try {
            pdfReader = new PdfReader(src);
            fos = new FileOutputStream(new File(dest));

            // The timestamp field name gets the current millis, so each run creates a distinct
            // field.
            signer = new PdfSigner(
                    pdfReader,
                    fos,
                    new StampingProperties().useAppendMode());

            // Appliquer le timestamp TSA PKI
            signer.timestamp(tsaClient, "TSA-PKI-" + System.currentTimeMillis());

            System.out.println("Timestamp appliqué avec succès : " + dest);

        } finally {
            // Document, reader and stream are closed in that order, and each failure is ignored,
            // so one failing close does not skip the others.
            if (signer != null) {
                try {
                    signer.getDocument().close();
                } catch (Exception ignored) {}
            }

            if (pdfReader != null) {
                try {
                    pdfReader.close();
                } catch (Exception ignored) {}
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {}
            }
        }
    }

    public static void main(String[] args) {
        try {
            String src = "/Users/user/documents/2025_08_07_deposit_LRE_letter_proof_sample.pdf";
            // For example "a/b.pdf" gives "a/btsa-sign.pdf", since the suffix is appended with no
            // separator; a path without ".pdf" makes lastIndexOf return -1 and substring throw.
            String dest = src.substring(0,src.lastIndexOf(".pdf")) + "tsa-sign.pdf";
            String tsaUrl = "http://tsa.example";
            // 8192 bytes are reserved for the timestamp token.
            int estimatedSize = 8192;

            signWithTimestamp(src, dest, tsaUrl, estimatedSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
