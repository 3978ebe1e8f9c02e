/*
 * Stores a private key and its X.509 certificate per alias as two files under the user's home
 * directory, encrypting only the key with Windows DPAPI through JNA calls into Crypt32. Each alias
 * maps to "alias.key" (DPAPI blob of the PKCS#8 key bytes) and "alias.crt" (plain encoded
 * certificate). Storing goes through storeKey, which storeKeyPair and migrateFromPkcs12 both call.
 * Loading goes through decryptWithDpapi and then tries EC before RSA. The constructor creates the
 * directory once. Every other method builds its paths from the same fixed directory string, so
 * aliases are used directly as file names.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation Windows keychain utilisant DPAPI (Data Protection API).
 * 
 * La clé privée est chiffrée avec DPAPI; clé et certificat sont stockés dans:
 * %USERPROFILE%/.bjetoken/keychain/
 * 
 * DPAPI chiffre les données avec la clé de l'utilisateur Windows,
 * ce qui les rend accessibles uniquement sur cette machine et pour cet utilisateur.
 */
public class WindowsKeychainServiceImpl implements KeychainService {
    
    private static final Logger logger = LoggerFactory.getLogger(WindowsKeychainServiceImpl.class);
    
    /**
     * Directory shared by every method; paths are built with Paths.get(keychainDir, alias +
     * extension), so an alias such as "client-cert" becomes "client-cert.key" and
     * "client-cert.crt" here.
     */
    private static final String keychainDir = System.getProperty("user.home") + "/.bjetoken/keychain";
    private static final String KEY_EXTENSION = ".key";
    private static final String CERT_EXTENSION = ".crt";
    
    /**
     * Directory creation happens only here, and a failure is only logged, so a missing directory
     * surfaces later as a KeychainException from storeKey rather than at construction.
     */
    public WindowsKeychainServiceImpl() {
        ensureDirectory();
    }
    
    private void ensureDirectory() {
        try {
            Path path = Paths.get(keychainDir);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                logger.info("Répertoire keychain créé: {}", keychainDir);
            }
        } catch (Exception e) {
            logger.error("Erreur lors de la création du répertoire keychain", e);
        }
    }
    
    /**
     * Encrypts the bytes from getEncoded (PKCS#8 for standard keys) with DPAPI, tagged with the
     * alias in the description, and then writes the certificate unencrypted. The key file is
     * written first, so if the certificate write fails the key file stays on disk and hasAlias
     * reports false, because it needs both files. Any failure is wrapped in one KeychainException.
     */
    @Override
    @SneakyThrows
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) {
        try {
            // Chiffrer la clé privée avec DPAPI
            byte[] keyBytes = privateKey.getEncoded();
            byte[] encryptedKey = encryptWithDpapi(keyBytes, "BJeToken Private Key: " + alias);
            
            // Sauvegarder la clé chiffrée
            Path keyFile = Paths.get(keychainDir, alias + KEY_EXTENSION);
            // Files.write with default options creates or truncates, so storing under an existing
            // alias replaces the previous key.
            Files.write(keyFile, encryptedKey);
            
            // Sauvegarder le certificat (public)
            byte[] certBytes = certificate.getEncoded();
            Path certFile = Paths.get(keychainDir, alias + CERT_EXTENSION);
            Files.write(certFile, certBytes);
            
            logger.info("Clé privée et certificat stockés avec succès dans Windows keychain: {}", alias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé avec DPAPI", e);
        }
    }
    
    /**
     * Only the private half is kept; the public key is recoverable from the certificate stored
     * alongside it.
     */
    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) {
        storeKey(alias, keyPair.getPrivate(), certificate);
    }
    
    /**
     * Returns null, not an exception, when the key file is absent. Otherwise it reads the file,
     * removes the DPAPI protection and rebuilds a PrivateKey from the PKCS#8 bytes. A blob created
     * by another Windows user, or altered on disk, fails in decryptWithDpapi and ends as a
     * KeychainException.
     */
    @Override
    @SneakyThrows
    public PrivateKey loadPrivateKey(String alias) {
        try {
            Path keyFile = Paths.get(keychainDir, alias + KEY_EXTENSION);
            
            if (!Files.exists(keyFile)) {
                logger.warn("Clé privée non trouvée: {}", alias);
                return null;
            }
            
            // Lire et déchiffrer avec DPAPI
            byte[] encryptedKey = Files.readAllBytes(keyFile);
            byte[] decryptedKey = decryptWithDpapi(encryptedKey);
            
            // Essayer EC d'abord, puis RSA
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decryptedKey);
            
            // The algorithm is not recorded on disk, so EC is tried first. An RSA PKCS#8 encoding
            // makes the EC factory throw, which falls through to the RSA factory. If RSA also
            // rejects it, that exception reaches the outer catch and becomes a KeychainException.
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
    
    /**
     * Returns null when the .crt file is absent. The file holds the bytes from getEncoded at store
     * time, which the X.509 CertificateFactory parses back into the same certificate.
     */
    @Override
    @SneakyThrows
    public X509Certificate loadCertificate(String alias) {
        try {
            Path certFile = Paths.get(keychainDir, alias + CERT_EXTENSION);
            
            if (!Files.exists(certFile)) {
                logger.warn("Certificat non trouvé: {}", alias);
                return null;
            }
            
            byte[] certBytes = Files.readAllBytes(certFile);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(
                new ByteArrayInputStream(certBytes)
            );
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }
    
    /**
     * Checks existence only: both files must be present, and nothing is decrypted, so a true
     * result does not guarantee loadPrivateKey will succeed.
     */
    @Override
    public boolean hasAlias(String alias) {
        Path keyFile = Paths.get(keychainDir, alias + KEY_EXTENSION);
        Path certFile = Paths.get(keychainDir, alias + CERT_EXTENSION);
        return Files.exists(keyFile) && Files.exists(certFile);
    }
    
    /**
     * Deletes whichever of the two files exists, so a half-stored entry is also cleaned up.
     * Finding neither file only logs a warning and does not throw.
     */
    @Override
    @SneakyThrows
    public void deleteEntry(String alias) {
        try {
            Path keyFile = Paths.get(keychainDir, alias + KEY_EXTENSION);
            Path certFile = Paths.get(keychainDir, alias + CERT_EXTENSION);
            
            boolean deleted = false;
            if (Files.exists(keyFile)) {
                Files.delete(keyFile);
                deleted = true;
            }
            if (Files.exists(certFile)) {
                Files.delete(certFile);
                deleted = true;
            }
            
            if (deleted) {
                logger.info("Clé et certificat supprimés: {}", alias);
            } else {
                logger.warn("Aucune clé trouvée pour suppression: {}", alias);
            }
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }
    
    /**
     * Probes DPAPI with a real round trip: the bytes of "test" are encrypted and decrypted in
     * place. The result is true only if both calls succeed and the bytes match, and false when
     * either throws an Exception.
     */
    @Override
    public boolean isAvailable() {
        try {
            // Tester le chiffrement/déchiffrement DPAPI
            byte[] test = "test".getBytes();
            byte[] encrypted = encryptWithDpapi(test, "Test");
            byte[] decrypted = decryptWithDpapi(encrypted);
            return Arrays.equals(test, decrypted);
        } catch (Exception e) {
            logger.error("DPAPI non disponible", e);
            return false;
        }
    }
    
    @Override
    public String getName() {
        return "Windows DPAPI";
    }
    
    /**
     * Keys live in ordinary files protected by DPAPI, so false is reported regardless of the
     * machine.
     */
    @Override
    public boolean isHardwareBacked() {
        return false;
    }
    
    /**
     * Opens the PKCS12 file with one password, used both for the store and for the key entry under
     * pkcs12Alias, and re-stores the key and certificate under newAlias through storeKey. The
     * source file is not modified.
     */
    @Override
    @SneakyThrows
    public void migrateFromPkcs12(String pkcs12Path, String password, String pkcs12Alias, String newAlias) {
        try {
            // Charger le PKCS12
            java.security.KeyStore pkcs12 = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.FileInputStream fis = new java.io.FileInputStream(pkcs12Path)) {
                pkcs12.load(fis, password.toCharArray());
            }
            
            // Récupérer la clé et le certificat
            PrivateKey privateKey = (PrivateKey) pkcs12.getKey(pkcs12Alias, password.toCharArray());
            X509Certificate certificate = (X509Certificate) pkcs12.getCertificate(pkcs12Alias);
            
            // This KeychainException is thrown inside the try, so the catch below wraps it in a
            // second KeychainException with the migration message. A non-X.509 certificate fails
            // earlier on the cast and ends the same way.
            if (privateKey == null || certificate == null) {
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + pkcs12Alias);
            }
            
            // Stocker dans Windows keychain avec DPAPI
            storeKey(newAlias, privateKey, certificate);
            
            logger.info("Migration réussie de PKCS12 vers Windows keychain: {} -> {}", pkcs12Alias, newAlias);
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }
    
    /**
     * Encrypt data using Windows DPAPI
     */
    @SneakyThrows
    private byte[] encryptWithDpapi(byte[] data, String description) {
        try {
            // DATA_BLOB carries a native pointer and a length, so the Java bytes are copied into
            // JNA Memory of exactly data.length bytes before the call.
            WinCrypt.DATA_BLOB dataIn = new WinCrypt.DATA_BLOB();
            dataIn.cbData = data.length;
            dataIn.pbData = new Memory(data.length);
            dataIn.pbData.write(0, data, 0, data.length);
            
            // DPAPI allocates dataOut.pbData itself. After success, its cbData bytes are copied
            // into a Java array and the native buffer is released with LocalFree, so the returned
            // array does not depend on native memory.
            WinCrypt.DATA_BLOB dataOut = new WinCrypt.DATA_BLOB();
            
            // The description string is stored inside the blob and comes back from
            // CryptUnprotectData. No entropy, no prompt and flags 0 mean the blob is bound to the
            // current Windows user's DPAPI key.
            boolean success = Crypt32.crypt32.CryptProtectData(
                dataIn,
                description,
                null,  // No entropy
                null,  // Reserved
                null,  // No prompt
                0,     // Default flags
                dataOut
            );
            
            // This exception and any JNA error are caught just below and rethrown as one
            // KeychainException with the encryption message.
            if (!success) {
                throw new KeychainException("CryptProtectData a échoué");
            }
            
            // Extract encrypted data
            byte[] encrypted = dataOut.pbData.getByteArray(0, dataOut.cbData);
            
            // Free the allocated memory
            Kernel32.INSTANCE.LocalFree(dataOut.pbData);
            
            return encrypted;
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du chiffrement DPAPI", e);
        }
    }
    
    /**
     * Decrypt data using Windows DPAPI
     */
    @SneakyThrows
    private byte[] decryptWithDpapi(byte[] encryptedData) {
        // The input blob is built the same way as in encryptWithDpapi: the bytes are copied into
        // native Memory of the same length.
        try {
            WinCrypt.DATA_BLOB dataIn = new WinCrypt.DATA_BLOB();
            dataIn.cbData = encryptedData.length;
            dataIn.pbData = new Memory(encryptedData.length);
            dataIn.pbData.write(0, encryptedData, 0, encryptedData.length);
            
            WinCrypt.DATA_BLOB dataOut = new WinCrypt.DATA_BLOB();
            // Receives a pointer to the description string that DPAPI allocates on output; it is
            // released with LocalFree after the data is copied.
            PointerByReference descriptionOut = new PointerByReference();
            
            // With the same null entropy and flags 0 used at encryption, this succeeds only for
            // blobs created by the same Windows user; otherwise it returns false.
            boolean success = Crypt32.crypt32.CryptUnprotectData(
                dataIn,
                descriptionOut,
                null,  // No entropy
                null,  // Reserved
                null,  // No prompt
                0,     // Default flags
                dataOut
            );
            
            // A false return, for example on a wrong user or corrupted file content, is turned
            // into a KeychainException and then wrapped again by the catch below.
            if (!success) {
                throw new KeychainException("CryptUnprotectData a échoué");
            }
            
            // Extract decrypted data
            byte[] decrypted = dataOut.pbData.getByteArray(0, dataOut.cbData);
            
            // Free the allocated memory
            Kernel32.INSTANCE.LocalFree(dataOut.pbData);
            Kernel32.INSTANCE.LocalFree(descriptionOut.getValue());
            
            return decrypted;
            
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du déchiffrement DPAPI", e);
        }
    }
    
    // Interface JNA pour Windows Crypt32 API
    public interface Crypt32 extends Library {
        // szDataDescr est une chaîne large (LPCWSTR) : les String passent en UTF-16
        Crypt32 crypt32 = Native.load("Crypt32", Crypt32.class, W32APIOptions.UNICODE_OPTIONS);

        /**
         * Encrypt data using DPAPI
         */
        boolean CryptProtectData(
                WinCrypt.DATA_BLOB pDataIn,
                String szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut
        );

        /**
         * Decrypt data using DPAPI
         */
        boolean CryptUnprotectData(
                WinCrypt.DATA_BLOB pDataIn,
                PointerByReference szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut
        );
    }
}
