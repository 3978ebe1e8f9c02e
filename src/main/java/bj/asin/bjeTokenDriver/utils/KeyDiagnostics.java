package bj.asin.bjeTokenDriver.utils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(KeyDiagnostics.class);

    /**
     * Analyse et log les détails d'une clé privée
     * @param key La clé privée à analyser
     * @param alias L'alias du certificat pour les logs
     */
    public static void logKeyDetails(Key key, String alias) {
        if (key == null) {
            log.error("Clé privée null pour l'alias: {}", alias);
            return;
        }

        log.info("=== Analyse de la clé privée pour l'alias: {} ===", alias);
        log.info("Classe: {}", key.getClass().getName());
        log.info("Algorithme: {}", key.getAlgorithm());
        log.info("Format: {}", key.getFormat());

        if (key instanceof RSAPrivateCrtKey) {
            log.info("✓ Clé RSAPrivateCrtKey - Compatible avec jsign");
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
            log.info("  Taille du modulus: {} bits", rsaKey.getModulus().bitLength());
        } else if (key instanceof RSAPrivateKey) {
            log.info("✓ Clé RSAPrivateKey - Compatible avec jsign");
            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
            log.info("  Taille du modulus: {} bits", rsaKey.getModulus().bitLength());
        } else if (key instanceof PrivateKey) {
            log.warn("⚠ Clé PrivateKey générique - Peut causer des problèmes");

            // Détecter si c'est une clé PKCS11
            if (key.getClass().getName().contains("P11")) {
                log.info("  Clé PKCS11 détectée");
            }

            // Information sur l'encoding
            if ("PKCS#8".equals(key.getFormat())) {
                log.info("  ✓ Format PKCS#8 détecté");
            } else {
                log.warn("  ⚠ Format non-PKCS#8: {}", key.getFormat());
            }
        } else {
            log.error("✗ Type de clé non supporté");
        }

        log.info("=== Fin de l'analyse ===");
    }

    /**
     * Vérifie si une clé est compatible avec jsign
     * @param key La clé à vérifier
     * @return true si compatible, false sinon
     */
    public static boolean isCompatibleKey(Key key) {
        if (key == null) {
            return false;
        }

        return key instanceof RSAPrivateCrtKey ||
                key instanceof RSAPrivateKey ||
                (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat()));
    }

    /**
     * Log des suggestions de résolution en cas de problème
     * @param key La clé problématique
     * @param alias L'alias du certificat
     */
    public static void logCompatibilityHints(Key key, String alias) {
        if (isCompatibleKey(key)) {
            log.info("Clé compatible pour l'alias: {}", alias);
            return;
        }

        log.warn("=== Solutions possibles pour l'alias: {} ===", alias);
        log.warn("1. Vérifier que le certificat est bien installé");
        log.warn("2. Essayer d'utiliser un autre alias/certificat");
        log.warn("3. Réinstaller le certificat au format PKCS#12");
        log.warn("4. Vérifier la configuration du provider PKCS11");
        log.warn("5. Utiliser un KeyStore différent (Windows-MY vs PKCS11)");
    }
}
