/*
 * Starts EtokenServer with its files under the class temp dir and points the JVM-wide default
 * HTTPS socket factory at the server's SSL context, so its /tsa endpoint is reachable; the
 * original factory is restored afterwards. One test runs PdfTimestampExample.signWithTimestamp on
 * a one-page PDF and checks that the embedded token's imprint equals the SHA-256 of the signed
 * byte ranges. The other calls TSAClient directly on raw bytes.
 */
package bj.asin.bjeTokenDriver.utils;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.etoken.EtokenServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Horodatage RFC 3161 auprès de la TSA du remplaçant du serveur eToken (démarré dans le test).
 */
class PdfTimestampExampleTest {

    @TempDir
    static Path dir;
    private static SSLSocketFactory defaultFactory;
    private static String tsaUrl;

    @BeforeAll
    static void startTsa() throws Exception {
        EtokenServer.start(0, dir.resolve("etoken"));
        // The default factory is global to the JVM; it is saved here so that stopTsa can put it
        // back and the change does not reach later test classes.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(EtokenServer.sslContext().getSocketFactory());
        // The port is read back from EtokenServer.port() rather than taken from the value passed
        // to start.
        tsaUrl = "https://localhost:" + EtokenServer.port() + "/tsa";
    }

    @AfterAll
    static void stopTsa() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        EtokenServer.stop();
    }

    @Test
    void signWithTimestampAddsDocumentTimestamp() throws Exception {
        Path src = dir.resolve("doc.pdf");
        Path dest = dir.resolve("doc-tsa.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(src.toFile());
        }

        PdfTimestampExample.signWithTimestamp(src.toString(), dest.toString(), tsaUrl, 8192);

        byte[] stamped = Files.readAllBytes(dest);
        try (PDDocument doc = Loader.loadPDF(stamped)) {
            PDSignature signature = doc.getSignatureDictionaries().get(0);
            // getSignedContent returns the bytes covered by the signature's ByteRange, which is
            // the whole file minus the /Contents value; their SHA-256 must equal the token's
            // message imprint.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.getSignedContent(stamped));
            assertArrayEquals(hash, token(signature.getContents()).getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void tsaClientTimestampsTheDataHash() throws Exception {
        // getBytes uses the platform charset, which does not matter here because the same bytes
        // are both sent and hashed locally.
        byte[] data = "données à horodater".getBytes();
        // The client is given a SHA-256 digest, so the expected imprint is computed with the same
        // algorithm.
        TSAClient client = new TSAClient(new URL(tsaUrl), null, null, MessageDigest.getInstance("SHA-256"));

        TimeStampToken token = token(client.getTimeStampToken(data));

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), token.getTimeStampInfo().getMessageImprintDigest());
    }

    // /Contents est complété par des zéros : seul le premier objet ASN.1 compte
    private static TimeStampToken token(byte[] encoded) throws Exception {
        return new TimeStampToken(ContentInfo.getInstance(new ASN1InputStream(encoded).readObject()));
    }
}
