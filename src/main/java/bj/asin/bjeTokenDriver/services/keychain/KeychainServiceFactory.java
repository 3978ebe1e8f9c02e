/*
 * Picks and caches one KeychainService for the process. getInstance builds it once through
 * createService, which asks OSDetector for the OS and tries the matching native implementation. It
 * falls back to the PKCS12 file store when that attempt yields null or reports itself unavailable.
 * Each try method logs construction errors and returns null, so a failing native backend does not
 * abort selection. The cached instance is static state guarded by the class lock, and reset and
 * setInstance change it for every later getInstance call.
 */
package bj.asin.bjeTokenDriver.services.keychain;

import bj.asin.bjeTokenDriver.services.keychain.impl.FallbackKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.LinuxKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.MacOSKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.WindowsKeychainServiceImpl;
import bj.asin.bjeTokenDriver.utils.OSDetector;
import bj.asin.bjeTokenDriver.utils.OSDetector.OSType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory pour créer l'implémentation appropriée de KeychainService
 * selon l'OS et la disponibilité des APIs natives.
 * 
 * Ordre de priorité:
 * 1. OS Keychain natif (DPAPI, macOS Keychain, Linux Secret Service)
 * 2. Fallback: PKCS12 keystore (moins sécurisé, mais fonctionne partout)
 */
public class KeychainServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeychainServiceFactory.class);
    
    /**
     * Lazily filled cache; null means the next getInstance call runs detection again.
     */
    private static KeychainService instance = null;
    
    /**
     * Retourne l'implémentation de KeychainService appropriée pour l'OS
     * 
     * @return KeychainService singleton
     */
    public static synchronized KeychainService getInstance() {
        // The check and the assignment run under the class lock, so concurrent first callers get
        // the same instance and createService runs once until the next reset.
        if (instance == null) {
            instance = createService();
        }
        return instance;
    }
    
    /**
     * Crée l'implémentation appropriée selon l'OS
     */
    private static KeychainService createService() {
        OSType osType = OSDetector.detectOsType();
        
        LOGGER.info("=== Initialisation du Keychain Service ===");
        LOGGER.info("Système d'exploitation détecté: {}", osType);
        
        // Stays null when a native attempt fails, which routes control into the fallback check
        // below.
        KeychainService service = null;
        
        // Tentative 1: OS Keychain natif
        switch (osType) {
            case WINDOWS:
                service = tryWindowsDpapi();
                break;
                
            case MACOS:
                service = tryMacOsKeychain();
                break;
                
            case LINUX:
                service = tryLinuxSecretService();
                break;
                
            // Any OS type other than the three native ones skips the native attempts and goes
            // straight to the PKCS12 store.
            default:
                LOGGER.warn("Système d'exploitation inconnu: {}", OSDetector.getOsName());
                service = createFallbackService();
                break;
        }
        
        // Tentative 2: Fallback PKCS12
        if (service == null || !service.isAvailable()) {
            // Reached when the try method returned null or the service reports unavailable. The
            // fallback instance replaces it and is not checked again, so this method always
            // returns a non-null service.
            LOGGER.warn("Le keychain natif n'est pas disponible");
            service = createFallbackService();
        }
        
        LOGGER.info("Keychain Service sélectionné: {}", service.getName());
        LOGGER.info("Hardware-backed: {}", service.isHardwareBacked());
        LOGGER.info("==========================================");
        
        return service;
    }
    
    /**
     * Builds the DPAPI implementation and keeps it only if isAvailable is true. A constructor or
     * availability exception is logged and turned into null, as in the macOS and Linux variants
     * below.
     */
    private static KeychainService tryWindowsDpapi() {
        try {
            LOGGER.info("Tentative d'utilisation de Windows DPAPI...");
            WindowsKeychainServiceImpl service = new WindowsKeychainServiceImpl();
            if (service.isAvailable()) {
                LOGGER.info("✅ Windows DPAPI disponible");
                return service;
            } else {
                LOGGER.warn("❌ Windows DPAPI non disponible");
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("❌ Erreur lors de l'initialisation de Windows DPAPI", e);
            return null;
        }
    }
    
    private static KeychainService tryMacOsKeychain() {
        try {
            LOGGER.info("Tentative d'utilisation de macOS Keychain...");
            MacOSKeychainServiceImpl service = new MacOSKeychainServiceImpl();
            if (service.isAvailable()) {
                LOGGER.info("✅ macOS Keychain disponible");
                return service;
            } else {
                LOGGER.warn("❌ macOS Keychain non disponible (commande 'security' manquante)");
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("❌ Erreur lors de l'initialisation de macOS Keychain", e);
            return null;
        }
    }
    
    private static KeychainService tryLinuxSecretService() {
        try {
            LOGGER.info("Tentative d'utilisation de Linux Secret Service...");
            LinuxKeychainServiceImpl service = new LinuxKeychainServiceImpl();
            if (service.isAvailable()) {
                LOGGER.info("✅ Linux Secret Service disponible");
                return service;
            } else {
                LOGGER.warn("❌ Linux Secret Service non disponible (secret-tool manquant)");
                LOGGER.warn("   Installez libsecret-tools: sudo apt install libsecret-tools");
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("❌ Erreur lors de l'initialisation de Linux Secret Service", e);
            return null;
        }
    }
    
    private static KeychainService createFallbackService() {
        LOGGER.warn("⚠️ Utilisation du Fallback Keychain (PKCS12)");
        LOGGER.warn("⚠️ Les clés privées seront stockées sur disque (moins sécurisé)");
        LOGGER.warn("⚠️ Pour une sécurité optimale, installez l'OS Keychain:");
        LOGGER.warn("   - Windows: DPAPI (natif)");
        LOGGER.warn("   - macOS: Keychain Access (natif)");
        LOGGER.warn("   - Linux: sudo apt install libsecret-tools");
        
        // The fallback constructor logs its own warnings too. It can throw if its password file
        // cannot be read, and that exception is not caught here, so it reaches the getInstance
        // caller.
        return new FallbackKeychainServiceImpl();
    }
    
    /**
     * Réinitialise l'instance
     */
    public static synchronized void reset() {
        // Clears the cache so the next getInstance call detects the OS again and builds a new
        // service.
        instance = null;
    }
    
    /**
     * Force l'utilisation d'une implémentation spécifique
     */
    public static synchronized void setInstance(KeychainService service) {
        // Later getInstance calls return the given service without any detection; passing null has
        // the same effect as reset.
        instance = service;
    }
}
