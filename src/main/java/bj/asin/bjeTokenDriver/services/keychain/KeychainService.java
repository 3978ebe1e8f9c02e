package bj.asin.bjeTokenDriver.services.keychain;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Interface unifiée pour le stockage sécurisé de clés cryptographiques.
 * 
 * Implémentations possibles:
 * - Windows: Windows DPAPI (Data Protection API)
 * - macOS: macOS Keychain
 * - Linux: Secret Service API (libsecret)
 * - Fallback: keystore PKCS12 sur disque
 * 
 * Cette interface permet de stocker des clés privées et certificats
 * dans un conteneur sécurisé.
 */
public interface KeychainService {
    
    /**
     * Stocke une clé privée et son certificat dans le keychain
     * 
     * @param alias Identifiant unique du conteneur
     * @param privateKey Clé privée à stocker
     * @param certificate Certificat X.509 de la clé
     */
    void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate);
    
    /**
     * Stocke une paire de clés et son certificat dans le keychain
     * 
     * @param alias Identifiant unique du conteneur
     * @param keyPair Paire de clés (publique + privée)
     * @param certificate Certificat X.509
     */
    void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) throws KeychainException;
    
    /**
     * Charge une clé privée depuis le keychain
     * 
     * @param alias Identifiant du conteneur
     * @return La clé privée ou null si non trouvée
     */
    PrivateKey loadPrivateKey(String alias);
    
    /**
     * Charge un certificat depuis le keychain
     * 
     * @param alias Identifiant du conteneur
     * @return Le certificat X.509 ou null si non trouvé
     */
    X509Certificate loadCertificate(String alias);
    
    /**
     * Vérifie si un alias existe dans le keychain
     * 
     * @param alias Identifiant du conteneur
     * @return true si le conteneur existe
     */
    boolean hasAlias(String alias) throws KeychainException;
    
    /**
     * Supprime une entrée du keychain
     * 
     * @param alias Identifiant du conteneur
     */
    void deleteEntry(String alias) throws KeychainException;
    
    /**
     * Vérifie si le keychain est disponible sur le système
     * 
     * @return true si le keychain est opérationnel
     */
    boolean isAvailable();
    
    /**
     * Retourne le nom du service keychain
     * 
     * @return Nom du service
     */
    String getName();
    
    /**
     * Vérifie si ce service utilise du hardware sécurisé
     * 
     * @return true si le service utilise du hardware sécurisé
     */
    boolean isHardwareBacked();
    
    /**
     * Migre une clé depuis un keystore PKCS12
     * 
     * @param pkcs12Path Chemin vers le fichier PKCS12
     * @param password Mot de passe du PKCS12
     * @param pkcs12Alias Alias dans le PKCS12
     * @param keychainAlias Alias à utiliser dans le keychain
     */
    void migrateFromPkcs12(String pkcs12Path, String password, String pkcs12Alias, String keychainAlias) throws KeychainException;
}
