/*
 * Keeps a JWT secret with the OS keychain as first choice and an AES-GCM file under
 * user.home/.bj-etoken as fallback. The raw keychain helpers always throw, so storeSecret and
 * retrieveSecret both end up on the file path. The file is the IV followed by the ciphertext,
 * encrypted with a random key read from a sibling key file. If a file fails authentication under
 * that key, the read is retried with the older key derived from the machine ID and, on success,
 * the file is re-encrypted under the random key. The file lives at one path whatever machine ID is
 * passed, and checked exceptions from the file path escape unchecked through sneakyThrow.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;
import bj.asin.bjeTokenDriver.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecureCredentialStore {
    
    private static final Logger LOG = LoggerFactory.getLogger(SecureCredentialStore.class);
    
    private static final String CREDENTIALS_FILE_NAME = "jwt-credentials.enc";
    private static final String KEY_FILE_NAME = "jwt-credentials.key";
    private static final String KEY_PREFIX = "bj-etoken-jwt-";
    /**
     * 128 bits is the largest GCM tag; Cipher appends these 16 bytes to the ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * A 12-byte IV is the size GCM uses directly, without first hashing it.
     */
    private static final int GCM_IV_LENGTH = 12;
    
    private final KeychainService keychainService;
    
    public SecureCredentialStore() {
        // The keychain comes from the factory, not from the Spring context.
        this.keychainService = KeychainServiceFactory.getInstance();
    }
    
    /**
     * Stocke le secret JWT dans le Keychain OS ou un fallback chiffré
     */
    public void storeSecret(final String machineId, final String secret) {
        // One alias per machine ID, e.g. machine ID "abc" gives "bj-etoken-jwt-abc".
        String key = KEY_PREFIX + machineId;
        
        try {
            // When the keychain is available, storeRawInKeychain throws, the catch logs it, and
            // control falls through to the encrypted file.
            if (keychainService.isAvailable()) {
                // Utiliser le Keychain OS
                storeRawInKeychain(key, secret);
                LOG.info("✅ Secret JWT stocké dans {} pour machine: {}",
                        keychainService.getName(), machineId);
                return;
            }
        } catch (Exception e) {
            LOG.warn("❌ Échec stockage Keychain OS, utilisation du fallback chiffré: {}",
                    e.getMessage());
        }
        
        // Fallback: fichier chiffré avec une clé aléatoire réservée à l'utilisateur
        storeEncryptedFallback(machineId, secret);
        LOG.info("✅ Secret JWT stocké en mode fallback chiffré pour machine: {}", machineId);
    }
    
    /**
     * Récupère le secret JWT
     */
    public String retrieveSecret(final String machineId) {
        String key = KEY_PREFIX + machineId;
        
        try {
            // hasAlias is checked first, so a missing entry goes straight to the file without
            // raising an exception.
            if (keychainService.isAvailable() && keychainService.hasAlias(key)) {
                // Récupérer depuis le Keychain OS
                String secret = retrieveRawFromKeychain(key);
                if (secret != null) {
                    LOG.debug("Secret JWT récupéré depuis {}", keychainService.getName());
                    return secret;
                }
            }
        } catch (Exception e) {
            LOG.warn("Échec récupération Keychain OS, tentative fallback: {}", e.getMessage());
        }
        
        // Fallback: fichier chiffré
        return loadEncryptedFallback(machineId);
    }
    
    /**
     * Vérifie si un secret existe
     */
    public boolean hasSecret(final String machineId) {
        String key = KEY_PREFIX + machineId;
        
        try {
            // Either an existing keychain alias or the credential file counts as a stored secret.
            if (keychainService.isAvailable() && keychainService.hasAlias(key)) {
                return true;
            }
        } catch (Exception e) {
            LOG.debug("Vérification Keychain échouée: {}", e.getMessage());
        }
        
        return getCredentialPath(machineId).toFile().exists();
    }
    
    /**
     * Supprime le secret
     */
    public void deleteSecret(final String machineId) {
        String key = KEY_PREFIX + machineId;
        
        try {
            if (keychainService.isAvailable() && keychainService.hasAlias(key)) {
                keychainService.deleteEntry(key);
            }
        } catch (Exception e) {
            // A keychain failure is only logged, so the file is still deleted afterwards.
            LOG.warn("Échec suppression Keychain: {}", e.getMessage());
        }
        
        try {
            // deleteIfExists makes deleting a missing secret a no-op; other I/O errors are
            // rethrown unchecked.
            Files.deleteIfExists(getCredentialPath(machineId));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Stockage brut dans le Keychain : non implémenté, lève toujours KeychainException
     */
    private void storeRawInKeychain(final String key, final String secret) 
            throws KeychainException {
        throw new KeychainException("Stockage de secret brut non implémenté dans KeychainService");
    }
    
    /**
     * Récupération brute depuis le Keychain : non implémentée, lève toujours KeychainException
     */
    private String retrieveRawFromKeychain(final String key) throws KeychainException {
        throw new KeychainException("Récupération de secret brut non implémentée dans KeychainService");
    }
    
    /**
     * Stocke en fallback chiffré (AES-GCM)
     */
    private void storeEncryptedFallback(final String machineId, final String secret) {
        try {
            // The key is loaded or created before the file is written, so the first store also
            // creates the key file.
            SecretKey key = loadOrCreateKey();
            byte[] iv = new byte[GCM_IV_LENGTH];
            // Each write gets a fresh random IV, because GCM must not reuse an IV with the same
            // key. The IV is stored in clear so reading can rebuild the spec.
            new SecureRandom().nextBytes(iv);
            
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            
            // Output is the plaintext length plus the 16-byte tag. A 40-byte secret gives 56
            // bytes, and the file holds 68 with the IV.
            byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            
            Path path = getCredentialPath(machineId);
            Files.createDirectories(path.getParent());
            
            // newOutputStream without options creates or truncates the file, so the previous
            // secret is replaced.
            try (OutputStream out = Files.newOutputStream(path)) {
                out.write(iv);  // IV en clair
                out.write(encrypted);  // Données chiffrées
            }
            
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Charge et déchiffre en fallback
     */
    private String loadEncryptedFallback(final String machineId) {
        try {
            Path path = getCredentialPath(machineId);
            if (!Files.exists(path)) {
                return null;
            }
            
            byte[] data = Files.readAllBytes(path);
            // Files shorter than the IV are rejected here. A file of exactly 12 bytes passes this
            // check but has no tag, so doFinal fails later.
            if (data.length < GCM_IV_LENGTH) {
                throw new IOException("Fichier credential corrompu");
            }
            
            byte[] iv = new byte[GCM_IV_LENGTH];
            // Layout: bytes 0 to 11 are the IV, and the rest is ciphertext followed by the tag.
            System.arraycopy(data, 0, iv, 0, GCM_IV_LENGTH);
            
            byte[] encrypted = new byte[data.length - GCM_IV_LENGTH];
            System.arraycopy(data, GCM_IV_LENGTH, encrypted, 0, encrypted.length);
            
            SecretKey key = loadOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            
            byte[] decrypted;
            try {
                decrypted = cipher.doFinal(encrypted);
            } catch (AEADBadTagException e) {
                // Fichier écrit sous l'ancienne clé dérivée du machineId : relu, puis réécrit sous la clé aléatoire
                cipher.init(Cipher.DECRYPT_MODE, deriveKey(machineId), spec);
                decrypted = cipher.doFinal(encrypted);
                // Rewriting uses a fresh IV under the random key, so the next read succeeds on the
                // first attempt.
                storeEncryptedFallback(machineId, new String(decrypted, StandardCharsets.UTF_8));
            }
            return new String(decrypted, StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Lit la clé AES du fallback, ou la tire au hasard et l'enregistre dans un fichier lisible du seul utilisateur
     */
    private SecretKey loadOrCreateKey() throws IOException {
        // null is accepted because the path depends only on user.home. resolveSibling places the
        // key file beside the credential file, and the Base64-decoded length sets the AES key size
        // (16, 24 or 32 bytes).
        byte[] key = Util.readOrCreateSecretFile(getCredentialPath(null).resolveSibling(KEY_FILE_NAME));
        return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }

    /**
     * Ancienne clé AES, dérivée du machineId : elle ne sert plus qu'à relire un fichier écrit avant la clé aléatoire
     */
    private SecretKey deriveKey(final String machineId) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, which makes an AES-256 key.
        byte[] keyBytes = digest.digest(machineId.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }
    
    /**
     * Chemin du fichier credential chiffré
     */
    private Path getCredentialPath(String machineId) {
        return Paths.get(System.getProperty("user.home"), ".bj-etoken", CREDENTIALS_FILE_NAME);
    }
    
    /**
     * Relance l'exception d'origine sans l'envelopper ni la déclarer
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
