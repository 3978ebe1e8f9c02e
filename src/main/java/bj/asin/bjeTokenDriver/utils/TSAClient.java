/*
 * Gets RFC 3161 timestamp tokens for iText signing. getTimeStampToken hashes the data with the
 * shared MessageDigest and builds a request with a random nonce. It posts the request to the TSA
 * URL, checks the response against that same request, and returns the encoded token. The
 * constructor picks the transport: the four-argument one uses HTTP Basic credentials, and the
 * keystore one uses TLS client-certificate authentication. The choice is recorded in useKeystore
 * and read on every call.
 */
package bj.asin.bjeTokenDriver.utils;

import com.itextpdf.signatures.ITSAClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

public class TSAClient implements ITSAClient {

	private URL url;
	private String username;
	private String password;
	private MessageDigest digest;
	private String keystorePath;
	private String keystorePassword;
	private String keystoreType;
	/**
	 * Starts false and is set true only by the keystore constructor. It decides whether
	 * getTimeStampToken posts with postRequestWithCertAuth or postRequest.
	 */
	private Boolean useKeystore = false;
	private static final Log logger = LogFactory.getLog(TSAClient.class);


	/**
	 * @param url      TSA URL
	 * @param username user name of TSA
	 * @param password password of TSA
	 * @param digest   message digest implementation
	 */
	public TSAClient(URL url, String username, String password, MessageDigest digest) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.digest = digest;
	}

	/**
	 * Leaves username and password null, so only the certificate path is usable with an instance
	 * built here.
	 */
	public TSAClient(URL url, String keystorePath, String keystorePassword, String keystoreType, MessageDigest digest) {
		this.url = url;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.keystoreType = keystoreType;
		this.digest = digest;
		this.useKeystore = true;
	}

	@Override
	public MessageDigest getMessageDigest() {
		return digest;
	}

	@Override
	public int getTokenSizeEstimate() {
		// Fixed size estimate, in bytes, of the encoded token, reported to the signing library. It
		// is not measured from any real response.
		return 2056;
	}

	@Override
	public byte[] getTimeStampToken(byte[] data) throws IOException, TSPException, GeneralSecurityException {
		// Hash the data
		digest.reset();
		// The reset discards any partial input left in the shared digest by other users, so the
		// hash covers exactly this data.
		byte[] hash = digest.digest(data);

		// Generate a random nonce
		final Random random = new SecureRandom();
		// nextInt may be negative; BigInteger.valueOf keeps the sign, and validate later checks
		// that the response echoes this nonce.
		int nonce = random.nextInt();

		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to include its signing certificate in the returned token.
		generator.setCertReq(true);
		// The OID is derived from the same digest that produced the hash, so the imprint and its
		// algorithm always agree.
		TimeStampRequest request = generator.generate(this.toDigestOid(digest.getAlgorithm()), hash,
		        BigInteger.valueOf(nonce));

		byte[] requestBytes = request.getEncoded();
		byte[] responseBytes = null;
		if (useKeystore)
			responseBytes = postRequestWithCertAuth(requestBytes);
		else
			responseBytes = postRequest(requestBytes);
		TimeStampResponse response;
		try {
			response = new TimeStampResponse(responseBytes);
			// validate throws TSPException if the response does not match this request, for
			// example a different nonce or message imprint.
			response.validate(request);
		} catch (TSPException e) {
			throw e;
		}

		// Get TimeStampToken
		TimeStampToken token = response.getTimeStampToken();
		// A response with no token is reported as an IOException instead of being returned as
		// null.
		if (token == null) {
			throw new IOException("Response does not have a time stamp token");
		}
		return token.getEncoded();
	}

	private byte[] postRequest(byte[] requestBytes) throws IOException {
		logger.debug("Opening connection to TSA server");
		URLConnection urlConn = url.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestProperty("Content-Type", "application/timestamp-query");

		// Get authorization encoding for TSA requests
		String authString = this.username + ":" + this.password;
		// Builds the "username:password" pair for HTTP Basic auth. getBytes uses the platform
		// default charset, and null fields become the text "null", though the header below is then
		// skipped.
		String authEncoded = new String(Base64.encode(authString.getBytes()));

		logger.debug("Established connection to TSA server");

		// set authorization header
		if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
			// Sent only when both credentials are non-null and non-empty; otherwise the request
			// goes out unauthenticated.
			urlConn.setRequestProperty("Authorization", "Basic " + authEncoded);
		}

		OutputStream out = null;
		try {
			out = urlConn.getOutputStream();
			out.write(requestBytes);
			out.flush();
		} finally {
			// The output side is closed before getInputStream, which is when the request is
			// actually sent and the reply read.
			IOUtils.closeQuietly(out);
		}

		byte[] respBytes = null;
		logger.debug("Waiting for response from TSA server");
		InputStream inp = null;
		try {
			inp = urlConn.getInputStream();
			respBytes = IOUtils.toByteArray(inp);
		} finally {
			IOUtils.closeQuietly(inp);
		}
		logger.debug("Received response from TSA server");
		return respBytes;
	}

	private byte[] postRequestWithCertAuth(byte[] requestBytes) throws IOException, GeneralSecurityException {
		logger.debug("Opening connection to TSA server with HTTPS certificate authen");
		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so calling this on every request does not stack providers.
		Security.addProvider(new BouncyCastleProvider());
		KeyStore keyStore = KeyStore.getInstance(this.keystoreType);
		// The same password unlocks the keystore file and, in kmfac.init, the private key, so both
		// must share it.
		keyStore.load(new FileInputStream(this.keystorePath), this.keystorePassword.toCharArray());

		KeyManagerFactory kmfac = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmfac.init(keyStore, this.keystorePassword.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null trust managers makes the context use the default trust store to check the
		// TSA's server certificate.
		sslContext.init(kmfac.getKeyManagers(), null, new SecureRandom());
		SSLSocketFactory sf = sslContext.getSocketFactory();

		// The cast requires an https URL; an http URL yields a connection of another type and this
		// line throws ClassCastException.
		HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
		urlConn.setSSLSocketFactory(sf);
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-Type", "application/timestamp-query");
		urlConn.setRequestProperty("charset", "utf-8");

		logger.debug("Established connection to TSA server");

		try {
			urlConn.connect();
		} catch (IOException ioe) {
			throw ioe;
		}

		OutputStream out = null;
		try {
			out = urlConn.getOutputStream();
			out.write(requestBytes);
			out.flush();
		} finally {
			IOUtils.closeQuietly(out);
		}

		byte[] respBytes = null;
		logger.debug("Waiting for response from TSA server");
		InputStream inp = null;
		try {
			inp = urlConn.getInputStream();
			respBytes = IOUtils.toByteArray(inp);
		} finally {
			IOUtils.closeQuietly(inp);
		}
		logger.debug("Received response from TSA server");
		return respBytes;
	}

	/**
	 * Maps JCA digest names to their ASN.1 OIDs. An unlisted name is handed to
	 * ASN1ObjectIdentifier as is, so it must already be a dotted OID, or construction throws
	 * IllegalArgumentException.
	 */
	private ASN1ObjectIdentifier toDigestOid(final String digestAlgorithm) {

		switch (digestAlgorithm) {
		case "SHA-256":
			return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.getId());
		case "SHA-512":
			return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha512.getId());
		case "SHA-384":
			return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha384.getId());
		case "SHA-224":
			return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha224.getId());
		case "SHA-1":
			return new ASN1ObjectIdentifier(OIWObjectIdentifiers.idSHA1.getId());
		case "MD2":
			return new ASN1ObjectIdentifier(PKCSObjectIdentifiers.md2.getId());
		case "MD5":
			return new ASN1ObjectIdentifier(PKCSObjectIdentifiers.md5.getId());
		default:
			return new ASN1ObjectIdentifier(digestAlgorithm);
		}
	}
}
