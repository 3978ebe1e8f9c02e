/*
 * Remplaçant (stand-in) du serveur eToken distant, pour faire tourner le driver sur localhost.
 * Serveur HTTPS (com.sun.net.httpserver) dont le certificat TLS est émis par sa propre CA (voir Authority).
 * Il répond aux URL que le driver appelle et fait le vrai travail : CA en PEM, provisioning
 * CSR -> challenge signé -> certificat, renouvellement, enregistrement / login / refresh des devices
 * (JWT HS256), lots d'événements et synchronisations (Bearer obligatoire, reçus comptés), santé,
 * données de mise à jour (bj-etoken.json) et horodatage RFC 3161 (/tsa).
 * Réglages (propriétés système) : etoken.stub.port (8443), etoken.stub.data-dir,
 * etoken.stub.token-lifetime (secondes, 3600), etoken.stub.cert-validity-days (365),
 * etoken.stub.update-data (fichier JSON des versions, par défaut <data-dir>/bj-etoken.json).
 * Depuis un test : EtokenServer.start(port, dossier) / stop() / port() / received(type).
 */
package stub.etoken;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public final class EtokenServer {

    private static final Logger LOG = Logger.getLogger(EtokenServer.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CHALLENGE_SECONDS = 300;
    /** Liste portée par chaque corps de /api/sync/{type}. */
    private static final Map<String, String> SYNC_LISTS = Map.of(
            "consent-configs", "configs", "signature-histories", "histories", "site-permissions", "permissions");
    private static final String DEFAULT_UPDATE_DATA = "[\n"
            + "  {\"os\": \"Windows\", \"files\": [{\"versionCode\": 1, \"version\": \"1.3.4\"}]},\n"
            + "  {\"os\": \"Linux\", \"files\": [{\"versionCode\": 1, \"version\": \"1.3.4\"}]}\n"
            + "]\n";

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Authority authority;
    private static Path dataDir;
    /** État gardé sur disque : empreintes des secrets, refresh token courant, dernier certificat, clé JWT. */
    private static final Properties state = new Properties();
    private static final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> received = new ConcurrentHashMap<>();

    /** CSR en attente de la preuve de possession de sa clé. */
    private record Pending(String csrPem, PKCS10CertificationRequest csr, String challenge, long expires, boolean verified) {
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private EtokenServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %5$s%6$s%n");
        start(Integer.getInteger("etoken.stub.port", 8443),
                Paths.get(System.getProperty("etoken.stub.data-dir", "etoken-stub-data")));
    }

    /** Démarre le serveur sur localhost (port 0 : port libre au choix du système). */
    public static synchronized void start(int port, Path dir) throws Exception {
        dataDir = Files.createDirectories(dir).toAbsolutePath();
        authority = new Authority(dataDir);
        state.clear();
        pending.clear();
        received.clear();
        Path stateFile = dataDir.resolve("state.properties");
        if (Files.exists(stateFile)) {
            try (Reader reader = Files.newBufferedReader(stateFile)) {
                state.load(reader);
            }
        }
        if (state.getProperty("jwt-key") == null) {
            state.setProperty("jwt-key", randomText(32));
            saveState();
        }
        if (!Files.exists(updateDataFile())) {
            Files.writeString(updateDataFile(), DEFAULT_UPDATE_DATA);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(authority.serverContext()));
        server.createContext("/", EtokenServer::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        LOG.info("Serveur eToken (remplaçant) démarré sur https://localhost:" + port()
                + " ; truststore de sa CA : " + authority.trustStore + " (mot de passe changeit)");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            LOG.info("Serveur eToken (remplaçant) arrêté");
        }
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    /** Truststore PKCS12 (mot de passe changeit) qui contient la CA du serveur. */
    public static Path trustStore() {
        return authority.trustStore;
    }

    /** Contexte TLS client qui fait confiance à la CA du serveur. */
    public static SSLContext sslContext() throws Exception {
        return authority.clientContext();
    }

    /** Nombre d'éléments reçus depuis le démarrage, par type (events/batch, consent-configs, login, ...). */
    public static int received(String kind) {
        AtomicInteger count = received.get(kind);
        return count == null ? 0 : count.get();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(method, path, body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (IllegalArgumentException | JsonProcessingException e) {
            reply = json(400, Map.of("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Erreur sur " + path, e);
            reply = json(500, Map.of("error", String.valueOf(e.getMessage())));
        }
        LOG.info(method + " " + path + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        // Pas de connexion gardée : un client ne réutilise pas une connexion d'avant un redémarrage
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(String method, String path, byte[] body, String authorization) throws Exception {
        if ("GET".equals(method)) {
            switch (path) {
                case "/api/health":
                    return json(200, Map.of("status", "UP"));
                case "/api/provision/ca-certificate":
                    return new Reply(200, "text/plain; charset=utf-8", Authority.pem(authority.caCert).getBytes(StandardCharsets.UTF_8));
                case "/assets/data/bj-etoken.json":
                    return new Reply(200, "application/json", Files.readAllBytes(updateDataFile()));
                case "/api/events":
                    return bearer(authorization) == null ? unauthorized() : json(200, Map.of("received", new TreeMap<>(received)));
                default:
                    return json(404, Map.of("error", "Introuvable: " + path));
            }
        }
        if (!"POST".equals(method)) {
            return json(405, Map.of("error", "Méthode non permise: " + method));
        }
        if ("/tsa".equals(path)) {
            try {
                byte[] response = authority.timeStamp(body);
                count("tsa", 1);
                return new Reply(200, "application/timestamp-reply", response);
            } catch (IOException e) {
                throw new IllegalArgumentException("Requête d'horodatage illisible");
            }
        }
        JsonNode json = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        switch (path) {
            case "/api/devices/auth/register":
                return register(json);
            case "/api/devices/auth/login":
                return login(json);
            case "/api/devices/auth/refresh":
                return refresh(json);
            case "/api/provision/csr":
                return csr(json);
            case "/api/provision/challenge":
                return challenge(json);
            case "/api/provision/certificate":
                return certificate(json);
            default:
                break;
        }
        String[] parts = path.split("/");
        if (parts.length == 5 && path.startsWith("/api/certificates/") && "renew".equals(parts[4])) {
            return renew(parts[3], json);
        }
        boolean sync = path.startsWith("/api/sync/") && SYNC_LISTS.containsKey(path.substring(10));
        if (!sync && !"/api/events".equals(path) && !"/api/events/batch".equals(path)) {
            return json(404, Map.of("error", "Introuvable: " + path));
        }
        String machineId = bearer(authorization);
        if (machineId == null) {
            return unauthorized();
        }
        if ("/api/events".equals(path)) {
            if (!json.isArray()) {
                throw new IllegalArgumentException("Liste d'événements attendue");
            }
            count("events", json.size());
            return json(200, Map.of("received", json.size()));
        }
        if (!machineId.equals(json.path("machineId").asText())) {
            return json(403, Map.of("error", "machineId différent de celui du jeton"));
        }
        return sync ? sync(path.substring(10), json) : eventBatch(json);
    }

    // --- Devices : enregistrement, login, refresh ---

    private static Reply register(JsonNode body) throws Exception {
        String machineId = required(body, "machineId");
        synchronized (state) {
            if (state.getProperty("secret." + machineId) != null) {
                return json(409, Map.of("error", "Device déjà enregistré: " + machineId));
            }
            String secret = randomText(32);
            state.setProperty("secret." + machineId, sha256(secret));
            Map<String, Object> reply = tokens(machineId);
            reply.put("secret", secret);
            count("register", 1);
            return json(201, reply);
        }
    }

    private static Reply login(JsonNode body) throws Exception {
        String machineId = required(body, "machineId");
        String expected = state.getProperty("secret." + machineId);
        String given = sha256(body.path("secret").asText(""));
        if (expected == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            return json(401, Map.of("error", "Identifiants invalides"));
        }
        count("login", 1);
        return json(200, tokens(machineId));
    }

    private static Reply refresh(JsonNode body) throws Exception {
        JsonNode claims = verify(body.path("refreshToken").asText(""), "refresh");
        // Le refresh token est à usage unique : seul le dernier émis pour la machine est accepté
        if (claims == null || !claims.path("jti").asText().equals(state.getProperty("refresh." + claims.path("sub").asText()))) {
            return json(401, Map.of("error", "Refresh token invalide ou expiré"));
        }
        count("refresh", 1);
        return json(200, tokens(claims.path("sub").asText()));
    }

    private static Map<String, Object> tokens(String machineId) throws Exception {
        long lifetime = Long.getLong("etoken.stub.token-lifetime", 3600);
        String jti = randomText(16);
        synchronized (state) {
            state.setProperty("refresh." + machineId, jti);
            saveState();
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("machineId", machineId);
        reply.put("accessToken", jwt(machineId, "access", lifetime, randomText(16)));
        reply.put("refreshToken", jwt(machineId, "refresh", 30 * 86_400L, jti));
        reply.put("expiresIn", lifetime);
        reply.put("tokenType", "Bearer");
        return reply;
    }

    private static String jwt(String machineId, String type, long lifetime, String jti) throws Exception {
        long now = Instant.now().getEpochSecond();
        String unsigned = b64(JSON.writeValueAsBytes(Map.of("alg", "HS256", "typ", "JWT"))) + "."
                + b64(JSON.writeValueAsBytes(Map.of("sub", machineId, "type", type, "jti", jti, "iat", now, "exp", now + lifetime)));
        return unsigned + "." + b64(hmac(unsigned));
    }

    /** Revendications d'un JWT signé par ce serveur, du type voulu et non expiré ; sinon null. */
    private static JsonNode verify(String token, String type) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            if (!MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            boolean valid = type.equals(claims.path("type").asText()) && claims.path("exp").asLong() > Instant.now().getEpochSecond();
            return valid ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** MachineID du jeton d'accès Bearer, ou null s'il manque ou est refusé. */
    private static String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        JsonNode claims = verify(authorization.substring(7).trim(), "access");
        return claims == null ? null : claims.path("sub").asText();
    }

    // --- Certificats : CSR, challenge, émission, renouvellement ---

    private static Reply csr(JsonNode body) throws Exception {
        String machineId = required(body, "machineId");
        String csrPem = required(body, "csrPem");
        PKCS10CertificationRequest csr = csrOf(machineId, csrPem);
        String challenge = randomText(32);
        pending.put(machineId, new Pending(csrPem, csr, challenge, System.currentTimeMillis() + CHALLENGE_SECONDS * 1000L, false));
        return json(200, Map.of("challenge", challenge, "timestamp", System.currentTimeMillis(),
                "validitySeconds", CHALLENGE_SECONDS, "message", "Challenge à signer avec la clé du CSR"));
    }

    private static Reply challenge(JsonNode body) throws Exception {
        String machineId = required(body, "machineId");
        Pending request = pending.get(machineId);
        if (request == null || request.expires < System.currentTimeMillis()) {
            return json(404, Map.of("message", "Aucun challenge en cours pour " + machineId));
        }
        boolean valid;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(Authority.publicKey(request.csr));
            signature.update(request.challenge.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.getDecoder().decode(required(body, "signedChallenge")));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            valid = false;
        }
        if (!valid) {
            pending.remove(machineId);
            return json(403, Map.of("message", "Signature du challenge invalide"));
        }
        pending.put(machineId, new Pending(request.csrPem, request.csr, request.challenge, request.expires, true));
        return json(200, Map.of("message", "Challenge vérifié avec la clé publique du CSR"));
    }

    private static Reply certificate(JsonNode body) throws Exception {
        String machineId = required(body, "machineId");
        Pending request = pending.get(machineId);
        if (request == null || !request.verified) {
            return json(403, Map.of("message", "Challenge non vérifié pour " + machineId));
        }
        if (!request.csrPem.equals(body.path("csrPem").asText())) {
            return json(400, Map.of("message", "CSR différent de celui du challenge"));
        }
        pending.remove(machineId);
        return issue(machineId, request.csr, "Certificat émis");
    }

    private static Reply renew(String machineId, JsonNode body) throws Exception {
        if (state.getProperty("cert." + machineId) == null) {
            return json(404, Map.of("message", "Aucun certificat émis pour " + machineId));
        }
        if (!machineId.equals(body.path("machineId").asText())) {
            throw new IllegalArgumentException("machineId du corps différent de celui de l'URL");
        }
        PKCS10CertificationRequest csr = csrOf(machineId, required(body, "csrPem"));
        return issue(machineId, csr, "Certificat renouvelé: " + body.path("reason").asText(""));
    }

    private static PKCS10CertificationRequest csrOf(String machineId, String pem) throws Exception {
        PKCS10CertificationRequest csr = Authority.parseCsr(pem);
        if (!csr.getSubject().equals(new X500Name("CN=" + machineId))) {
            throw new IllegalArgumentException("Le sujet du CSR doit être CN=" + machineId);
        }
        return csr;
    }

    private static Reply issue(String machineId, PKCS10CertificationRequest csr, String message) throws Exception {
        X509Certificate certificate = authority.issueClient(csr, Integer.getInteger("etoken.stub.cert-validity-days", 365));
        String serial = certificate.getSerialNumber().toString(16);
        synchronized (state) {
            state.setProperty("cert." + machineId, serial);
            saveState();
        }
        count("certificates", 1);
        LOG.info(message + " pour " + machineId + " (série " + serial + ")");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("certificatePem", Authority.pem(certificate));
        reply.put("caCertificatePem", Authority.pem(authority.caCert));
        reply.put("serialNumber", serial);
        reply.put("thumbprint", hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        reply.put("expiryDate", certificate.getNotAfter().toInstant().toString());
        reply.put("message", message);
        return json(200, reply);
    }

    // --- Événements et synchronisations (Bearer obligatoire) ---

    private static Reply eventBatch(JsonNode body) throws Exception {
        JsonNode events = body.path("events");
        List<String> errors = new ArrayList<>();
        int processed = 0;
        for (JsonNode event : events) {
            if (event.path("clientId").isNumber() && !blank(event, "eventType") && !blank(event, "eventData")
                    && !blank(event, "eventTimestamp")) {
                processed++;
            } else {
                errors.add("Événement incomplet: " + event);
            }
        }
        count("events/batch", processed);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ingestionId", UUID.randomUUID().toString());
        reply.put("serverTimestamp", LocalDateTime.now().toString());
        reply.put("eventsReceived", events.size());
        reply.put("eventsProcessed", processed);
        reply.put("errors", errors);
        return json(200, reply);
    }

    private static Reply sync(String kind, JsonNode body) throws Exception {
        JsonNode items = body.path(SYNC_LISTS.get(kind));
        int valid = 0;
        for (JsonNode item : items) {
            if (item.path("localId").isNumber()) {
                valid++;
            }
        }
        boolean success = items.size() > 0 && valid == items.size();
        if (success) {
            count(kind, valid);
        }
        return json(200, Map.of("success", success));
    }

    // --- Outils ---

    private static void count(String kind, int n) {
        int total = received.computeIfAbsent(kind, k -> new AtomicInteger()).addAndGet(n);
        LOG.info("Reçu " + kind + " : +" + n + " (total " + total + ")");
    }

    private static Path updateDataFile() {
        return Paths.get(System.getProperty("etoken.stub.update-data", dataDir.resolve("bj-etoken.json").toString()));
    }

    private static void saveState() throws IOException {
        synchronized (state) {
            try (Writer writer = Files.newBufferedWriter(dataDir.resolve("state.properties"))) {
                state.store(writer, "Etat du serveur eToken (remplaçant)");
            }
        }
    }

    private static String required(JsonNode body, String field) {
        if (blank(body, field)) {
            throw new IllegalArgumentException("Champ requis: " + field);
        }
        return body.path(field).asText();
    }

    private static boolean blank(JsonNode node, String field) {
        return !node.path(field).isValueNode() || node.path(field).asText().isBlank();
    }

    private static Reply json(int status, Object body) {
        try {
            return new Reply(status, "application/json", JSON.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply unauthorized() {
        return json(401, Map.of("error", "Jeton Bearer manquant, invalide ou expiré"));
    }

    private static byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(state.getProperty("jwt-key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return b64(random);
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
