/*
 * Once the Spring application is ready, makes sure this machine is provisioned and then pushes any
 * pending events. When ProvisioningClient reports no valid certificate, it calls getCertificate; a
 * failure there is logged and ends initialization without syncing. Otherwise, or after success, it
 * asks EventSyncService for the pending count and syncs only when that count is above zero,
 * logging sync errors instead of rethrowing them.
 */
package bj.asin.bjeTokenDriver.services.server;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class StartupInitializationService
{

    private static final Logger logger = LoggerFactory.getLogger(StartupInitializationService.class);

    private final MachineIDService machineIDService;
    private final ProvisioningClient provisioningClient;
    private final EventSyncService eventSyncService;

    /**
     * No default is given, so the property must be set for this bean to be created.
     */
    @Value("${etoken.server.ssl.keystore}")
    private String keystorePath;

    public StartupInitializationService(
            MachineIDService machineIDService,
            ProvisioningClient provisioningClient,
            EventSyncService eventSyncService)
    {
        this.machineIDService = machineIDService;
        this.provisioningClient = provisioningClient;
        this.eventSyncService = eventSyncService;
    }

    /**
     * Provisioning and sync exceptions are caught inside this method, so neither can abort
     * application startup.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialize()
    {
        logger.info("=== Initialisation du Client eToken ===");

        String machineId = machineIDService.getMachineId();
        logger.info("MachineID: {}", machineId);

        if (!provisioningClient.isProvisioned())
        {
            logger.warn("Client non provisionné (certificat non trouvé dans OS Keychain)");

            // The path has ${user.home} expanded first, and this check only logs; the actual
            // migration happens inside getCertificate.
            File legacyKeystore = new File(expandUserHome(keystorePath));
            if (legacyKeystore.exists())
            {
                logger.info("Ancien keystore PKCS12 détecté: {}", legacyKeystore.getAbsolutePath());
                logger.info("La migration vers OS Keychain sera effectuée au prochain provisioning");
            }

            logger.info("Démarrage du provisioning automatique...");
            try
            {
                provisioningClient.getCertificate();
                logger.info("Provisioning terminé avec succès!");
            }
            catch (Exception e)
            {
                logger.error("Échec du provisioning automatique", e);
                logger.warn("Le client ne pourra pas synchroniser les événements tant qu'il n'est pas provisionné");
                // Returning here skips the event sync entirely, since the client has no
                // certificate to sync with.
                return;
            }
        }
        else
        {
            logger.info("Client déjà provisionné (certificat trouvé dans OS Keychain)");
        }

        try
        {
            long pendingEvents = eventSyncService.getPendingEventCount();
            if (pendingEvents > 0)
            {
                logger.info("{} événements en attente de synchronisation", pendingEvents);
                logger.info("Démarrage de la synchronisation initiale...");

                int syncedCount = eventSyncService.syncEvents();
                logger.info("Synchronisation initiale terminée: {} événements synchronisés", syncedCount);
            }
            else
            {
                logger.info("Aucun événement en attente");
            }
        }
        catch (Exception e)
        {
            logger.warn("Échec de la synchronisation initiale: {}", e.getMessage());
        }

        logger.info("=== Initialisation terminée ===");
    }

    /**
     * Replaces every literal "${user.home}" with the user.home system property, so
     * "${user.home}/.etoken/client.p12" becomes "/home/u/.etoken/client.p12" when user.home is
     * "/home/u"; other paths are returned unchanged.
     */
    private String expandUserHome(String path)
    {
        if (path.contains("${user.home}"))
        {
            return path.replace("${user.home}", System.getProperty("user.home"));
        }
        return path;
    }
}
