// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client d'horodatage : requête RFC 3161 envoyée en POST HTTP(S) à l'URL de la TSA.
 */
public class TSAClientBouncyCastle implements ITSAClient {
    private static final Logger log = LoggerFactory.getLogger(TSAClientBouncyCastle.class);

    private final String tsaUrl;
    private final String tsaUsername;
    private final String tsaPassword;
    private final int tokenSizeEstimate;
    private final String digestAlgorithm;

    public TSAClientBouncyCastle(String url) {
        this(url, null, null, 4096, DigestAlgorithms.SHA256);
    }

    public TSAClientBouncyCastle(String url, String username, String password, int tokSzEstimate, String digestAlgorithm) {
        this.tsaUrl = url;
        this.tsaUsername = username;
        this.tsaPassword = password;
        this.tokenSizeEstimate = tokSzEstimate;
        this.digestAlgorithm = digestAlgorithm;
    }

    @Override
    public int getTokenSizeEstimate() {
        return tokenSizeEstimate;
    }

    @Override
    public MessageDigest getMessageDigest() throws GeneralSecurityException {
        return new BouncyCastleDigest().getMessageDigest(digestAlgorithm);
    }

    @Override
    public byte[] getTimeStampToken(byte[] imprint) throws IOException, TSPException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(
                new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm).getAlgorithm(),
                imprint, BigInteger.valueOf(new SecureRandom().nextLong()));

        TimeStampResponse response = new TimeStampResponse(post(request.getEncoded()));
        // Vérifie le statut, l'empreinte et le nonce de la réponse
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A response without a token gives a checked IOException here. iText throws its unchecked
        // PdfException naming the TSA URL and status.
        if (token == null) {
            throw new IOException("Pas de jeton d'horodatage dans la réponse : " + response.getStatusString());
        }
        log.info("Jeton d'horodatage reçu de {}", tsaUrl);
        return token.getEncoded();
    }

    private byte[] post(byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        if (tsaUsername != null && !tsaUsername.isEmpty()) {
            String credentials = tsaUsername + ":" + tsaPassword;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("La TSA a répondu " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
