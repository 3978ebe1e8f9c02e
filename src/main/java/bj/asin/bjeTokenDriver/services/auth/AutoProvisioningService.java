package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.dtos.response.LoginResponse;
import bj.asin.bjeTokenDriver.dtos.response.RegistrationResponse;
import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import bj.asin.bjeTokenDriver.services.server.MachineIDService;

import javax.crypto.AEADBadTagException;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Service d'auto-provisioning au démarrage
 * Enregistre automatiquement le device ou effectue un login si déjà enregistré
 */
@Service
@RequiredArgsConstructor
public class AutoProvisioningService {

    private static final Logger logger = LoggerFactory.getLogger(AutoProvisioningService.class);

    private final MachineIDService machineIdService;
    private final SecureCredentialStore credentialStore;
    private final DeviceAuthService deviceAuthService;
    private final JwtTokenManager tokenManager;

    /**
     * Auto-provisioning au démarrage de l'application
     * S'exécute lors de l'événement ApplicationReadyEvent
     */
    @EventListener(ApplicationReadyEvent.class)
    public void provisionOnStartup() {
        logger.info("=== Initialisation Auto-Provisioning JWT ===");


        String machineId = machineIdService.getMachineId();
        int tentative = 0;
        do {
            try {
                logger.info("MachineID: {}", machineId);

                // Vérifier si déjà enregistré
                if (credentialStore.hasSecret(machineId)) {
                    logger.info("Device déjà enregistré, tentative de login...");
                    login(machineId);
                } else {
                    logger.info("Nouveau device, enregistrement en cours...");
                    register(machineId);
                }

                logger.info("✅ Auto-Provisioning JWT complété avec succès");
                break;

            }catch (AEADBadTagException bte){
                // Secret stocké illisible : on le supprime avant la nouvelle tentative
                try {
                    credentialStore.deleteSecret(machineId);
                } catch (Exception ee) {
                    logger.error("❌ Échec de l'Auto-Provisioning credentialStore: {}", ee.getMessage(), ee);
                }
            }catch (Exception e) {
                logger.error("❌ Échec de l'Auto-Provisioning JWT: {}", e.getMessage(), e);
                logger.warn("⚠️ Le client fonctionnera en mode dégradé sans authentification JWT");
                //tente une ou deux fois
            }
            tentative++;
        }while (tentative<2);

    }

    /**
     * Enregistre le device auprès du serveur
     */
    private void register(String machineId) throws Exception {
        // Détecter le type de stockage sécurisé
        StorageType storageType = detectStorageType();

        // Créer la requête d'enregistrement
        RegistrationRequest request = RegistrationRequest.builder()
                .machineId(machineId)
                .storageType(storageType)
                .osName(getOsName())
                .build();

        // Appeler le service d'authentification
        RegistrationResponse response = deviceAuthService.register(request);

        // Stocker le secret de manière sécurisée
        credentialStore.storeSecret(machineId, response.getSecret());

        logger.info("✅ Device enregistré avec succès");
        logger.info("   - MachineID: {}", response.getMachineId());
        logger.info("   - Storage Type: {}", storageType);
        logger.info("   - Access Token: {}...", response.getAccessToken().substring(0, 20));
    }

    /**
     * Effectue un login si le device est déjà enregistré
     */
    private void login(String machineId) throws Exception {
        // Récupérer le secret stocké
        String secret = credentialStore.retrieveSecret(machineId);
        if (secret == null) {
            throw new Exception("Secret non trouvé pour machineId: " + machineId);
        }

        // Créer la requête de login
        LoginRequest request = LoginRequest.builder()
                .machineId(machineId)
                .secret(secret)
                .build();

        // Appeler le service de login
        LoginResponse response = deviceAuthService.login(request);

        logger.info("✅ Device authentifié avec succès");
        logger.info("   - MachineID: {}", response.getMachineId());
        logger.info("   - Access Token: {}...", response.getAccessToken().substring(0, 20));
    }

    /**
     * Détecte le type de stockage sécurisé disponible
     */
    private StorageType detectStorageType() {
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains("win")) {
            logger.debug("Storage Type: KEYCHAIN (Windows DPAPI)");
            return StorageType.KEYCHAIN;
        } else if (osName.contains("mac")) {
            logger.debug("Storage Type: KEYCHAIN (macOS Keychain)");
            return StorageType.KEYCHAIN;
        } else if (osName.contains("nux")) {
            logger.debug("Storage Type: KEYCHAIN (Linux Secret Service)");
            return StorageType.KEYCHAIN;
        } else {
            logger.debug("Storage Type: JKS (Fallback)");
            return StorageType.JKS;
        }
    }

    /**
     * Retourne le nom du système d'exploitation
     */
    public String getOsName() {
        return System.getProperty("os.name", "unknown");
    }

    /**
     * Force une réauthentification
     */
    public void reauthenticate() {
        logger.info("Ré-authentification manuelle demandée...");
        provisionOnStartup();
    }

    /**
     * Réinitialise l'authentification (supprime tokens et secret)
     */
    public void resetAuthentication() {
        logger.warn("Reset de l'authentification demandé");

        String machineId = machineIdService.getMachineId();
        credentialStore.deleteSecret(machineId);
        tokenManager.clearTokens();

        logger.info("✅ Authentification réinitialisée. Un nouvel enregistrement sera nécessaire au prochain démarrage.");
    }

    /**
     * Vérifie si le device a des tokens et un token d'accès valide
     */
    public boolean isAuthenticated() {
        return tokenManager.hasTokens() && tokenManager.getValidAccessToken() != null;
    }
}
