package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation macOS du KeychainService
 * Utilise l'outil en ligne de commande security
 */
public class MacOSKeychainServiceImpl implements KeychainService {
    private static final Logger logger = LoggerFactory.getLogger(MacOSKeychainServiceImpl.class);
    
    /**
     * This is the -s service of every generic-password entry. Store, find, hasAlias and delete
     * must pass the same value.
     */
    private final static String serviceName = "BJeToken";
    private static final String DEFAULT_KEYCHAIN = "login.keychain-db"; // Keychain par défaut macOS
    /**
     * Le certificat d'un alias est aussi gardé (Base64 du DER) dans l'entrée generic-password de compte
     * alias + CERT_SUFFIX, qui le relie à l'alias.
     */
    private static final String CERT_SUFFIX = ".crt";
    
    public MacOSKeychainServiceImpl() {
        logger.debug("Utilisation du keychain de login par défaut macOS");
    }
    
    /**
     * Every security command is given this path explicitly, for example
     * "/Users/u/Library/Keychains/login.keychain-db".
     */
    private String getKeychainPath() {
        return System.getProperty("user.home") + "/Library/Keychains/" + DEFAULT_KEYCHAIN;
    }
    
    @Override
    @SneakyThrows
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) {
        // The certificate is imported before the key. If key storage fails, the certificate stays
        // in the keychain.
        try {
            // 1. Importer le certificat dans le keychain
            importCertificate(alias, certificate);
            
            // 2. Stocker la clé privée
            storePrivateKey(alias, privateKey);
            
            logger.info("Clé privée et certificat stockés avec succès dans macOS keychain: {}", alias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé dans macOS keychain", e);
        }
    }
    
    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) {
        storeKey(alias, keyPair.getPrivate(), certificate);
    }
    
    /**
     * security import reads from a file, so the certificate is written to a temporary PEM. The
     * alias is not passed to the tool. Le certificat est donc aussi rangé sous l'alias, dans l'entrée
     * generic-password alias + CERT_SUFFIX où loadCertificate et deleteEntry le retrouvent.
     */
    @SneakyThrows
    private void importCertificate(String alias, X509Certificate certificate) {
        // Créer un fichier temporaire PEM
        java.io.File tempFile = File.createTempFile("bjetoken_cert_", ".pem");
        // The explicit delete at the end runs only after a successful import. deleteOnExit removes
        // the file when an exception leaves the method earlier.
        tempFile.deleteOnExit();
        
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
            fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
            fos.write(Base64.getMimeEncoder().encode(certificate.getEncoded()));
            fos.write("\n-----END CERTIFICATE-----\n".getBytes());
        }
        
        // Importer dans le keychain avec security
        ProcessBuilder pb = new ProcessBuilder(
            "security", "import", tempFile.getAbsolutePath(),
            "-k", getKeychainPath(),
            "-T", "/usr/bin/codesign",
            "-T", "/usr/bin/security",
            "-A" // Accès à toutes les applications
        );
        
        Process process = pb.start();
        int exitCode = process.waitFor();
        
        if (exitCode != 0) {
            String error = new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec de l'import du certificat: " + error);
        }
        
        tempFile.delete();
        
        // Relier le certificat (public) à l'alias
        ProcessBuilder pbAlias = new ProcessBuilder(
            "security", "add-generic-password",
            "-a", alias + CERT_SUFFIX,
            "-s", serviceName,
            "-w", Base64.getEncoder().encodeToString(certificate.getEncoded()),
            "-U",
            getKeychainPath()
        );
        Process aliasProcess = pbAlias.start();
        if (aliasProcess.waitFor() != 0) {
            String error = new BufferedReader(new InputStreamReader(aliasProcess.getErrorStream())).lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec de l'enregistrement du certificat sous l'alias: " + error);
        }
    }
    
    /**
     * The Base64 PKCS#8 key is kept as the password of a generic-password entry with account alias
     * and service serviceName. -U replaces an existing entry for that pair. La commande passe par
     * l'entrée standard de « security -i », pas par les arguments visibles des autres processus, et
     * sans -A seul l'outil security qui a créé l'entrée la lit sans demande.
     */
    @SneakyThrows
    private void storePrivateKey(String alias, PrivateKey privateKey) {
        // Encoder la clé en Base64 pour stockage
        String keyBase64 = Base64.getEncoder().encodeToString(privateKey.getEncoded());
        
        // Utiliser add-generic-password pour stocker la clé
        ProcessBuilder pb = new ProcessBuilder("security", "-i");
        
        Process process = pb.start();
        try (OutputStream os = process.getOutputStream()) {
            os.write(("add-generic-password -a " + quote(alias) + " -s " + quote(serviceName)
                + " -w " + keyBase64 + " -U " + quote(getKeychainPath()) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        int exitCode = process.waitFor();
        
        if (exitCode != 0) {
            String error = new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec du stockage de la clé privée: " + error);
        }
    }
    
    /**
     * Returns null on a non-zero exit or no output. Decoding and algorithm errors are wrapped in
     * KeychainException.
     */
    @Override
    @SneakyThrows
    public PrivateKey loadPrivateKey(String alias) {
        try {
            // Récupérer la clé depuis le keychain
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-generic-password",
                "-a", alias,
                "-s", serviceName,
                "-w", // Retourner uniquement le mot de passe
                getKeychainPath()
            );
            
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // With -w the tool prints only the password on one line, so the first line holds the
            // whole Base64 key.
            String keyBase64 = reader.readLine();
            
            int exitCode = process.waitFor();
            if (exitCode != 0 || keyBase64 == null) {
                logger.warn("Clé privée non trouvée dans macOS keychain: {}", alias);
                return null;
            }
            
            // Décoder la clé
            byte[] keyBytes = Base64.getDecoder().decode(keyBase64.trim());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            
            // Déterminer l'algorithme (EC ou RSA)
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                return keyFactory.generatePrivate(keySpec);
            } catch (Exception e) {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(keySpec);
            }
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération de la clé privée", e);
        }
    }
    
    @Override
    @SneakyThrows
    public X509Certificate loadCertificate(String alias) {
        try {
            // Récupérer le certificat rangé sous l'alias (Base64 du DER)
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-generic-password",
                "-a", alias + CERT_SUFFIX,
                "-s", serviceName,
                "-w",
                getKeychainPath()
            );
            
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder pemBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                pemBuilder.append(line).append("\n");
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0 || pemBuilder.length() == 0) {
                logger.warn("Certificat non trouvé dans macOS keychain: {}", alias);
                return null;
            }
            
            // Convertir le Base64 en X509Certificate
            String pem = pemBuilder.toString();
            // The markers and all whitespace are removed, which leaves only the Base64 body for
            // the decoder.
            String base64 = pem.replace("-----BEGIN CERTIFICATE-----", "")
                              .replace("-----END CERTIFICATE-----", "")
                              .replaceAll("\\s", "");
            
            byte[] certBytes = Base64.getMimeDecoder().decode(base64);
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(certBytes));
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }
    
    /**
     * Only the generic-password entry is checked, not the certificate.
     */
    @Override
    public boolean hasAlias(String alias) throws KeychainException {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-generic-password",
                "-a", alias,
                "-s", serviceName,
                getKeychainPath()
            );
            
            Process process = pb.start();
            int exitCode = process.waitFor();
            
            return exitCode == 0;
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }
    
    @Override
    @SneakyThrows
    public void deleteEntry(String alias) {
        // Exit codes of both commands are ignored, so a missing key or certificate does not stop
        // the other deletion or raise an error.
        try {
            // Supprimer la clé privée
            ProcessBuilder pbKey = new ProcessBuilder(
                "security", "delete-generic-password",
                "-a", alias,
                "-s", serviceName,
                getKeychainPath()
            );
            pbKey.start().waitFor();
            
            // Supprimer le certificat rangé sous l'alias, désigné par son empreinte SHA-1
            X509Certificate certificate = loadCertificate(alias);
            if (certificate != null) {
                ProcessBuilder pbCert = new ProcessBuilder(
                    "security", "delete-certificate",
                    "-Z", HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())),
                    getKeychainPath()
                );
                pbCert.start().waitFor();
            }
            new ProcessBuilder(
                "security", "delete-generic-password",
                "-a", alias + CERT_SUFFIX,
                "-s", serviceName,
                getKeychainPath()
            ).start().waitFor();
            
            logger.info("Clé et certificat supprimés du macOS keychain: {}", alias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }
    
    @Override
    public boolean isAvailable() {
        try {
            ProcessBuilder pb = new ProcessBuilder("security", "-h");
            Process process = pb.start();
            return process.waitFor() == 0;
            
        } catch (Exception e) {
            logger.error("Commande 'security' non disponible", e);
            return false;
        }
    }
    
    @Override
    public String getName() {
        return "macOS Keychain (login)";
    }
    
    @Override
    public boolean isHardwareBacked() {
        return false;
    }
    
    @Override
    @SneakyThrows
    public void migrateFromPkcs12(String p12FilePath, String p12Password, String sourceAlias, String destAlias) {
        // security imports every item in the file under the names it carries. sourceAlias and
        // destAlias appear only in the log message.
        try {
            // Importer directement le PKCS#12 ; le mot de passe passe par l'entrée standard de « security -i »
            ProcessBuilder pb = new ProcessBuilder("security", "-i");
            
            Process process = pb.start();
            try (OutputStream os = process.getOutputStream()) {
                os.write(("import " + quote(p12FilePath) + " -k " + quote(getKeychainPath()) + " -P " + quote(p12Password)
                    + " -T /usr/bin/codesign -T /usr/bin/security\n").getBytes(StandardCharsets.UTF_8));
            }
            int exitCode = process.waitFor();
            
            if (exitCode != 0) {
                String error = new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().reduce("", (acc, line) -> acc + "\n" + line);
                // This exception is caught by the catch block below and wrapped again.
                throw new KeychainException("Échec de la migration depuis PKCS12: " + error);
            }
            
            logger.info("Migration réussie de PKCS12 vers macOS keychain: {} -> {}", sourceAlias, destAlias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }
    
    /**
     * Argument d'une ligne de « security -i » : entre guillemets, \\ et " échappés
     */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
