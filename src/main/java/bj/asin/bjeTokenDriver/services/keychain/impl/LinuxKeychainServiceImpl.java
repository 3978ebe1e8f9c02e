/*
 * Stores a private key and its X.509 certificate under an alias on Linux, keeping the two halves
 * in different places. The PKCS#8 key bytes are Base64-encoded and handed to the Secret Service
 * through a separate secret-tool process, tagged with service, account and type attributes. The
 * certificate goes to a PEM file named after the alias in a per-user directory. Loading reads each
 * half on its own, hasAlias requires both, and deleteEntry removes both. Checked failures are
 * wrapped in KeychainException.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation Linux du KeychainService
 * La clé privée est stockée via secret-tool (Secret Service), le certificat dans un fichier local
 */
public class LinuxKeychainServiceImpl implements KeychainService {
    private static final Logger logger = LoggerFactory.getLogger(LinuxKeychainServiceImpl.class);
    
    /**
     * The same value serves as the label prefix and as the service attribute, and store, lookup
     * and clear must all match on it or entries written earlier are not found.
     */
    private static final String SERVICE_NAME = "bjetoken";
    /**
     * Resolved once when the class loads, from user.home; each alias maps to alias + ".crt" inside
     * it, so the alias is used directly as a file name.
     */
    private static final String CERT_DIR = System.getProperty("user.home") + "/.bj-etoken/certs";
    
    public LinuxKeychainServiceImpl() {
        // Creating the directory here lets storeKey open the certificate file without creating
        // parent directories itself.
        ensureCertificateDirectory();
    }
    
    private void ensureCertificateDirectory() {
        try {
            java.io.File dir = new java.io.File(CERT_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
                logger.info("Répertoire certificats créé: {}", CERT_DIR);
            }
        } catch (Exception e) {
            // Errors are only logged, so construction still succeeds; a directory that cannot be
            // created shows up later when storeKey writes the file.
            logger.error("Erreur lors de la création du répertoire certificats", e);
        }
    }
    
    @Override
    @SneakyThrows
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) {
        // The secret is written before the certificate file, so if the file write fails the key
        // stays in the Secret Service while the caller gets a KeychainException.
        try {
            // Stocker la clé privée
            storeSecret(alias, "privatekey", Base64.getEncoder().encodeToString(privateKey.getEncoded()));
            
            // Stocker le certificat dans le répertoire local
            java.io.File certFile = new java.io.File(CERT_DIR, alias + ".crt");
            // FileOutputStream truncates an existing file, so storing the same alias again
            // replaces its certificate.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(certFile)) {
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                // The MIME encoder breaks the DER Base64 into 76-character lines separated by
                // CRLF, giving a PEM body that CertificateFactory reads back in loadCertificate.
                fos.write(Base64.getMimeEncoder().encode(certificate.getEncoded()));
                fos.write("\n-----END CERTIFICATE-----\n".getBytes());
            }
            
            logger.info("Clé privée et certificat stockés avec succès dans Linux keychain: {}", alias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé dans Linux keychain", e);
        }
    }
    
    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) {
        // Only the private half is stored; the public key is recovered from the certificate.
        storeKey(alias, keyPair.getPrivate(), certificate);
    }
    
    @SneakyThrows
    private void storeSecret(String account, String type, String value) {
        // Utiliser secret-tool pour stocker le secret
        ProcessBuilder pb = new ProcessBuilder(
            "secret-tool", "store",
            "--label=" + SERVICE_NAME + ":" + account,
            "service", SERVICE_NAME,
            "account", account,
            "type", type
        );
        
        // secret-tool store takes the secret from standard input, and closing the stream in the
        // try block ends that input before waitFor.
        Process process = pb.start();
        try (OutputStream os = process.getOutputStream()) {
            os.write(value.getBytes());
            os.flush();
        }
        
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // The error stream is read only after exit, and each line is prefixed with a newline,
            // so the message text starts with a line break.
            String error = new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec du stockage du secret: " + error);
        }
    }
    
    @Override
    @SneakyThrows
    public PrivateKey loadPrivateKey(String alias) {
        try {
            // A missing entry comes back as null rather than an exception, so the caller gets null
            // too.
            String keyBase64 = lookupSecret(alias, "privatekey");
            
            if (keyBase64 == null) {
                logger.warn("Clé privée non trouvée dans Linux keychain: {}", alias);
                return null;
            }
            
            // trim is applied because lookupSecret joins output lines without separators and may
            // keep surrounding whitespace.
            byte[] keyBytes = Base64.getDecoder().decode(keyBase64.trim());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            
            // Essayer EC puis RSA
            try {
                // EC is tried first; an RSA PKCS#8 blob makes the EC factory throw, so the RSA
                // factory is tried next, and if that fails too the outer catch wraps the error.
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
    
    private String lookupSecret(String account, String type) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(
            "secret-tool", "lookup",
            "service", SERVICE_NAME,
            "account", account,
            "type", type
        );
        
        Process process = pb.start();
        // Standard output is read to the end before waitFor, so the child is not left blocked on a
        // full pipe.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        
        int exitCode = process.waitFor();
        // For example, exit 0 with no output gives null, and exit 1 with any output also gives
        // null.
        return (exitCode == 0 && result.length() > 0) ? result.toString() : null;
    }
    
    @Override
    @SneakyThrows
    public X509Certificate loadCertificate(String alias) {
        try {
            // Charger depuis le fichier local
            java.io.File certFile = new java.io.File(CERT_DIR, alias + ".crt");
            // A missing file yields null, the same convention as loadPrivateKey.
            if (!certFile.exists()) {
                logger.warn("Certificat non trouvé: {}", alias);
                return null;
            }
            
            try (java.io.FileInputStream fis = new java.io.FileInputStream(certFile)) {
                java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
                return (X509Certificate) cf.generateCertificate(fis);
            }
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }
    
    @Override
    public boolean hasAlias(String alias) throws KeychainException {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "lookup",
                "service", SERVICE_NAME,
                "account", alias,
                "type", "privatekey"
            );
            
            // Only the exit status of lookup is used; the secret it prints is never read.
            Process process = pb.start();
            int exitCode = process.waitFor();
            
            // Vérifier aussi si le certificat existe
            java.io.File certFile = new java.io.File(CERT_DIR, alias + ".crt");
            // A key whose certificate file was removed counts as absent, as does a certificate
            // file without a secret.
            return exitCode == 0 && certFile.exists();
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }
    
    @Override
    @SneakyThrows
    public void deleteEntry(String alias) {
        try {
            // Supprimer du Secret Service
            ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "clear",
                "service", SERVICE_NAME,
                "account", alias,
                "type", "privatekey"
            );
            // The exit code is not checked, so clearing an alias with no secret still goes on to
            // delete the certificate file.
            pb.start().waitFor();
            
            // Supprimer le fichier de certificat
            java.io.File certFile = new java.io.File(CERT_DIR, alias + ".crt");
            if (certFile.exists()) {
                certFile.delete();
            }
            
            logger.info("Clé et certificat supprimés du Linux keychain: {}", alias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }
    
    @Override
    public boolean isAvailable() {
        try {
            // Vérifier si secret-tool est disponible
            ProcessBuilder pb = new ProcessBuilder("secret-tool", "--version");
            Process process = pb.start();
            // Available means secret-tool --version exits with 0; if the program cannot be
            // started, the IOException reaches the catch and false is returned.
            return process.waitFor() == 0;
            
        } catch (Exception e) {
            logger.error("secret-tool non disponible", e);
            return false;
        }
    }
    
    @Override
    public String getName() {
        return "Linux Secret Service";
    }
    
    @Override
    public boolean isHardwareBacked() {
        return false;
    }
    
    @Override
    @SneakyThrows
    public void migrateFromPkcs12(String p12FilePath, String p12Password, String sourceAlias, String destAlias) {
        try {
            // Charger depuis PKCS#12
            java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.FileInputStream fis = new java.io.FileInputStream(p12FilePath)) {
                // The same password unlocks the store here and recovers the key below.
                p12.load(fis, p12Password.toCharArray());
            }
            
            // Extraire la clé et le certificat
            PrivateKey privateKey = (PrivateKey) p12.getKey(sourceAlias, p12Password.toCharArray());
            X509Certificate certificate = (X509Certificate) p12.getCertificate(sourceAlias);
            
            // getKey returns null for an unknown alias or a non-key entry. The KeychainException
            // thrown here is caught just below and wrapped again, so callers see it as the cause.
            if (privateKey == null || certificate == null) {
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + sourceAlias);
            }
            
            // Stocker dans le keychain
            storeKey(destAlias, privateKey, certificate);
            
            logger.info("Migration réussie de PKCS12 vers Linux keychain: {} -> {}", sourceAlias, destAlias);
            
        } catch (Exception e) {
            // A KeychainException from storeKey is wrapped once more in the same way.
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }
}
