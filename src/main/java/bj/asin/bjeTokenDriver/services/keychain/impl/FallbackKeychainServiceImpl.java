/*
 * Stores private keys and their certificates in a single PKCS12 file under the user's home
 * directory. The constructor first obtains the store password from a password file. It then either
 * creates an empty store or, if a store exists, rewrites it under that password when it is still
 * under an older derived or default password. Every operation reloads the whole file through
 * loadKeyStore and writes changes back with saveKeyStore, using one password for the store and
 * every key entry. Failures in the load, store, delete and migrate methods are rethrown as
 * KeychainException, even where the signature does not declare it.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackKeychainServiceImpl implements KeychainService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackKeychainServiceImpl.class);

    /**
     * The keystore and its password file share this directory under user.home; initKeystore
     * creates it when absent.
     */
    private static final String KEYSTORE_DIR = System.getProperty("user.home") + "/.bj-etoken/keystore";
    private static final String KEYSTORE_FILE = "keystore.p12";
    private static final String PASSWORD_FILE = "keystore.pwd";
    private static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * One password protects both the file and each key entry inside it, so loads, stores and key
     * reads all pass this array.
     */
    private final char[] password;

    public FallbackKeychainServiceImpl() {
        // Mot de passe aléatoire, tiré au premier lancement et gardé dans un fichier lisible du seul utilisateur
        this.password = loadOrCreatePassword();
        // Must run after the password is set, because creating or migrating the store uses it.
        initKeystore();
        LOGGER.warn("⚠️ Utilisation du Fallback Keychain (PKCS12)");
        LOGGER.warn("⚠️ Pour une sécurité optimale, utilisez l'OS Keychain natif");
    }

    /**
     * Lit le mot de passe du keystore, ou le tire au hasard et l'enregistre s'il n'existe pas encore
     */
    @SneakyThrows
    private char[] loadOrCreatePassword() {
        try {
            // The secret file's bytes are decoded as US-ASCII into the password characters. Any
            // failure is rethrown as KeychainException, which escapes the constructor.
            return new String(Util.readOrCreateSecretFile(new File(KEYSTORE_DIR, PASSWORD_FILE).toPath()), "US-ASCII").toCharArray();
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la lecture du mot de passe du keystore", e);
        }
    }

    /**
     * Ancien mot de passe, dérivé des noms de l'utilisateur et de la machine : il ne sert plus qu'à
     * relire un keystore écrit avant le mot de passe aléatoire
     */
    private char[] generatePassword() {
        try {
            String userName = System.getProperty("user.name");
            String hostname = InetAddress.getLocalHost().getHostName();
            // The seed joins the user name and the host name, so a change of either yields another
            // derived password.
            String seed = userName + "@" + hostname + ":bjetoken";

            // Dériver une clé de 256 bits
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBKDF2 with 65536 iterations yields 256 bits, that is 32 bytes, whose Base64 form is
            // a 44-character password.
            PBEKeySpec spec = new PBEKeySpec(
                seed.toCharArray(),
                "bjetoken-salt".getBytes(),
                65536,
                256
            );
            SecretKey secretKey = factory.generateSecret(spec);

            return Base64.getEncoder()
                .encodeToString(secretKey.getEncoded())
                .toCharArray();
        } catch (Exception e) {
            LOGGER.error("Erreur lors de la dérivation du mot de passe", e);
            // Any derivation failure yields this fixed value, which migrateOldPassword also tries.
            return "changeit".toCharArray();
        }
    }

    private void initKeystore() {
        try {
            File dir = new File(KEYSTORE_DIR);
            if (!dir.exists()) {
                // The mkdirs result is not checked. If the directory is missing, the store write
                // below fails and is only logged.
                dir.mkdirs();
            }

            File keystoreFile = getKeystoreFile();
            if (!keystoreFile.exists()) {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                // Loading with a null stream makes an empty store, which is written at once so
                // later loads find a file.
                ks.load(null, password);
                try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                    ks.store(fos, password);
                }
                LOGGER.info("Fallback keystore créé: {}", keystoreFile.getAbsolutePath());
            } else {
                // An existing file may still be under an old password, and migration rewrites it
                // before any other call reads it.
                migrateOldPassword(keystoreFile);
            }
        } catch (Exception e) {
            // Errors are only logged, so construction still succeeds and later operations report
            // the problem.
            LOGGER.error("Erreur lors de l'initialisation du fallback keystore", e);
        }
    }

    /**
     * Un keystore écrit sous l'ancien mot de passe (dérivé, ou "changeit" quand la dérivation échouait)
     * est réécrit, clés comprises, sous le mot de passe aléatoire
     */
    private void migrateOldPassword(File keystoreFile) throws Exception {
        try {
            // Succeeds for a file already under the current password. A wrong password surfaces
            // from KeyStore.load as an IOException, which starts the attempts below, while other
            // exceptions propagate to initKeystore.
            loadKeyStore();
            return;
        } catch (IOException e) {
            LOGGER.info("Fallback keystore sous l'ancien mot de passe, reprise sous le mot de passe aléatoire");
        }
        // Candidates are tried in order, the derived password first and then the fixed default; a
        // candidate that cannot open the file is skipped.
        for (char[] oldPassword : new char[][]{generatePassword(), "changeit".toCharArray()}) {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                ks.load(fis, oldPassword);
            } catch (IOException e) {
                continue;
            }
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    // Each key entry is set again under the new password. Entries that are not key
                    // entries stay as loaded, and the whole store is then written under the new
                    // password.
                    ks.setKeyEntry(alias, ks.getKey(alias, oldPassword), password, ks.getCertificateChain(alias));
                }
            }
            saveKeyStore(ks);
            LOGGER.info("Fallback keystore repris sous le mot de passe aléatoire: {}", keystoreFile.getAbsolutePath());
            return;
        }
        // When neither candidate opens the file, it is left untouched and later loads under the
        // current password fail.
        LOGGER.error("Fallback keystore illisible avec l'ancien mot de passe: {}", keystoreFile.getAbsolutePath());
    }

    private File getKeystoreFile() {
        return new File(KEYSTORE_DIR, KEYSTORE_FILE);
    }

    private KeyStore loadKeyStore() throws IOException, KeyStoreException,
                                          NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        File file = getKeystoreFile();

        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                ks.load(fis, password);
            }
        } else {
            // A missing file gives an empty in-memory store, so reads find no alias instead of
            // failing.
            ks.load(null, password);
        }

        return ks;
    }

    private void saveKeyStore(KeyStore ks) throws IOException, KeyStoreException,
                                                   NoSuchAlgorithmException, CertificateException {
        File file = getKeystoreFile();
        // Overwrites the whole file with the given store.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ks.store(fos, password);
        }
    }

    @Override
    @SneakyThrows
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) {
        try {
            KeyStore ks = loadKeyStore();

            Certificate[] chain = {certificate};
            // Replaces any entry with the same alias; the stored chain holds only the given
            // certificate.
            ks.setKeyEntry(alias, privateKey, password, chain);

            saveKeyStore(ks);

            LOGGER.info("Clé privée et certificat stockés dans fallback keystore: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé", e);
        }
    }

    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) {
        // Only the private key is kept and the public key is dropped; the certificate already
        // carries a public key.
        storeKey(alias, keyPair.getPrivate(), certificate);
    }

    @Override
    @SneakyThrows
    public PrivateKey loadPrivateKey(String alias) {
        try {
            KeyStore ks = loadKeyStore();

            if (!ks.containsAlias(alias)) {
                LOGGER.warn("Clé privée non trouvée: {}", alias);
                // An absent alias gives null rather than an exception, and an entry that is not a
                // private key also gives null below.
                return null;
            }

            Key key = ks.getKey(alias, password);
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }

            return null;
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération de la clé privée", e);
        }
    }

    @Override
    @SneakyThrows
    public X509Certificate loadCertificate(String alias) {
        try {
            KeyStore ks = loadKeyStore();

            if (!ks.containsAlias(alias)) {
                LOGGER.warn("Certificat non trouvé: {}", alias);
                return null;
            }

            // For a key entry this returns the first certificate of its chain, which is the one
            // storeKey wrote.
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                return (X509Certificate) cert;
            }

            return null;
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }

    @Override
    public boolean hasAlias(String alias) throws KeychainException {
        try {
            KeyStore ks = loadKeyStore();
            return ks.containsAlias(alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }

    @Override
    @SneakyThrows
    public void deleteEntry(String alias) {
        try {
            KeyStore ks = loadKeyStore();

            // The file is rewritten only when an entry was removed; an unknown alias is just
            // logged.
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
                saveKeyStore(ks);
                LOGGER.info("Clé et certificat supprimés: {}", alias);
            } else {
                LOGGER.warn("Aucune clé trouvée pour suppression: {}", alias);
            }
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            // Checks only that the runtime supports the PKCS12 type, not that the directory or
            // file is usable.
            KeyStore.getInstance(KEYSTORE_TYPE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return "Fallback PKCS12";
    }

    @Override
    public boolean isHardwareBacked() {
        return false; // PKCS12 est stocké sur disque
    }

    @Override
    @SneakyThrows
    public void migrateFromPkcs12(String pkcs12Path, String storePassword,
                                   String pkcs12Alias, String keychainAlias) {
        try {
            KeyStore sourceKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            try (FileInputStream fis = new FileInputStream(pkcs12Path)) {
                // The same password opens the source store and its key entry.
                sourceKeyStore.load(fis, storePassword.toCharArray());
            }

            // An entry that is not a private key, or a certificate that is not X.509, raises
            // ClassCastException, which the catch wraps like any other failure.
            PrivateKey privateKey = (PrivateKey) sourceKeyStore.getKey(
                pkcs12Alias,
                storePassword.toCharArray()
            );
            X509Certificate certificate = (X509Certificate) sourceKeyStore.getCertificate(pkcs12Alias);

            if (privateKey == null || certificate == null) {
                // The surrounding catch also takes this exception, so it becomes the cause of the
                // migration KeychainException.
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + pkcs12Alias);
            }

            storeKey(keychainAlias, privateKey, certificate);
            LOGGER.info("Migration réussie de PKCS12 vers fallback keystore: {} -> {}",
                pkcs12Alias, keychainAlias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }

    @Deprecated
    public String getPassword() {
        // Builds a new String from the shared password array on each call.
        return new String(password);
    }
}
