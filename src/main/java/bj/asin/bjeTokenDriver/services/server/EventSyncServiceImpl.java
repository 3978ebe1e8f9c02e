/*
 * Pushes locally recorded data to a remote server in batches and records the result on each local
 * row. A scheduled run syncs signature log events first, then consent configurations, signature
 * histories and site permissions, all sent with the same machine identifier. Each kind follows the
 * same cycle: load rows whose status is pending or FAILED, mark them SYNCING and save, POST a
 * batch, then mark them SYNCED or FAILED depending on the server's answer. Rows left FAILED are
 * selected again on the next run, so a failed batch is retried as a whole.
 */
package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.request.ConsentConfigBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.ConsentConfigBatchRequest.ConsentConfigData;
import bj.asin.bjeTokenDriver.dtos.request.EventBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.EventBatchRequest.EventData;
import bj.asin.bjeTokenDriver.dtos.request.SignatureHistoryBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.SignatureHistoryBatchRequest.SignatureHistoryData;
import bj.asin.bjeTokenDriver.dtos.request.SitePermissionBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.SitePermissionBatchRequest.SitePermissionData;
import bj.asin.bjeTokenDriver.dtos.response.EventAckResponse;
import bj.asin.bjeTokenDriver.dtos.response.SyncAckResponse;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Service
public class EventSyncServiceImpl implements EventSyncService {

    private static final Logger log = LoggerFactory.getLogger(EventSyncServiceImpl.class);

    private final BJETokenSignLogRepository signLogRepository;
    private final ConsentConfigRepository consentConfigRepository;
    private final SignatureHistoryRepository signatureHistoryRepository;
    private final SitePermissionRepository sitePermissionRepository;
    /**
     * The RestTemplate bean qualified as restTemplateWithJwt, used for all four POSTs to the
     * server.
     */
    private final RestTemplate restTemplate;
    private final MachineIDService machineIDService;

    /**
     * Base URL that each endpoint path is appended to by plain string concatenation, so a base of
     * X gives X/api/events/batch.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    /**
     * Caps only the event batch, defaulting to 1000; the three other sync methods send every
     * pending row in one request.
     */
    @Value("${etoken.sync.batch-size:1000}")
    private int batchSize;

    /**
     * Checked only by sync(), so direct calls to syncEvents() or the other sync methods still run
     * when this is false.
     */
    @Value("${etoken.sync.enabled:true}")
    private boolean syncEnabled;

    private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ISO_DATE_TIME;

    public EventSyncServiceImpl(
            BJETokenSignLogRepository signLogRepository,
            ConsentConfigRepository consentConfigRepository,
            SignatureHistoryRepository signatureHistoryRepository,
            SitePermissionRepository sitePermissionRepository,
            @Qualifier("restTemplateWithJwt") RestTemplate restTemplate,
            MachineIDService machineIDService) {
        this.signLogRepository = signLogRepository;
        this.consentConfigRepository = consentConfigRepository;
        this.signatureHistoryRepository = signatureHistoryRepository;
        this.sitePermissionRepository = sitePermissionRepository;
        this.restTemplate = restTemplate;
        this.machineIDService = machineIDService;
    }

    /**
     * With a fixed delay, the next run starts 300000 ms after the previous one finishes, so runs
     * never overlap on the schedule. Event sync runs first and rethrows on failure, so a failed
     * event batch skips the three other kinds until the next run. The other three catch their own
     * errors around the HTTP call, so one of them failing does not stop the rest.
     */
    @Override
    @Scheduled(fixedDelayString = "${etoken.sync.interval:300000}") // 5 minutes par défaut
    @Transactional
    public void sync() {
        if (!syncEnabled) {
            log.debug("Synchronisation désactivée");
            return;
        }

        try {
            log.debug("Démarrage de la synchronisation périodique");

            // Synchroniser les événements
            syncEvents();

            // Synchroniser les configurations
            syncConsentConfigs();
            syncSignatureHistories();
            syncSitePermissions();

        } catch (Exception e) {
            log.error("Erreur lors de la synchronisation périodique", e);
        }
    }

    /**
     * Returns the server's eventsProcessed count, or 0 when nothing is pending. On any failure it
     * marks SYNCING rows FAILED and throws, so callers must handle the exception.
     */
    @Override
    @Transactional
    public int syncEvents() {
        log.info("Synchronisation forcée des événements");
        try {
            // 1. Récupérer les événements non synchronisés (quota: batchSize)
            List<BJETokenSignLog> unsyncedEvents = signLogRepository
                    .findByStatusIn(Arrays.asList(
                            SynchronizationStatus.NEW,
                            SynchronizationStatus.FAILED))
                    .stream()
                    .limit(batchSize)
                    .collect(Collectors.toList());

            // An empty selection returns before any status change or server call.
            if (unsyncedEvents.isEmpty()) {
                log.debug("Aucun événement à synchroniser");
                return 0;
            }

            log.info("Synchronisation de {} événements", unsyncedEvents.size());

            // 2. Marquer comme SYNCING
            unsyncedEvents.forEach(e -> e.setSynchronizationStatus(SynchronizationStatus.SYNCING));
            // Saving SYNCING before the remote call keeps these rows out of the NEW/FAILED
            // selection while the batch is in flight.
            signLogRepository.saveAll(unsyncedEvents);
            // Pushes the SYNCING updates to the database now rather than at commit.
            signLogRepository.flush(); // Flush immédiat

            // 3. Construction DTO batch
            EventBatchRequest request = buildEventBatchRequest(unsyncedEvents);

            // 4. Envoi au serveur
            String url = serverUrl + "/api/events/batch";
            log.info("Envoi du batch au serveur: {}", url);
            // With RestTemplate's default error handler, an HTTP error status or a connection
            // failure throws here and lands in the catch block below.
            EventAckResponse response = restTemplate.postForObject(url, request, EventAckResponse.class);

            // A missing body counts as a failure, so the catch block marks the batch FAILED
            // instead of leaving it in SYNCING.
            if (response == null) {
                throw new RuntimeException("Réponse vide du serveur");
            }

            log.info("Réponse serveur: ingestionId={}, eventsProcessed={}/{}",
                    response.getIngestionId(), response.getEventsProcessed(), response.getEventsReceived());

            // 5. Gestion de la réponse (Ack/Nack global)
            applyEventAck(unsyncedEvents, response);

            log.info("Synchronisation terminée: {} événements traités", response.getEventsProcessed());
            // If applyEventAck marked the batch FAILED, this value can be lower than the batch
            // size.
            return response.getEventsProcessed();

        } catch (Exception e) {
            // Failed rows are found again by querying for SYNCING rather than taken from the local
            // list. Every row in that state is reset, including any that did not come from this
            // batch.
            log.error("Erreur lors de la synchronisation", e);

            // Marquer tous les événements SYNCING comme FAILED
            List<BJETokenSignLog> syncingEvents = signLogRepository.findByStatus(SynchronizationStatus.SYNCING);
            syncingEvents.forEach(event -> event.setSynchronizationStatus(SynchronizationStatus.FAILED));
            signLogRepository.saveAll(syncingEvents);

            // The original exception is kept as the cause for the caller and for the log in
            // sync().
            throw new RuntimeException("Échec de la synchronisation", e);
        }
    }

    /**
     * Rows in SYNCING or SYNCED are not counted. The two statuses are counted in separate queries
     * and added together.
     */
    @Override
    public long getPendingEventCount() {
        // Nombre d'événements NEW ou FAILED
        return signLogRepository.countByStatus(SynchronizationStatus.NEW)
                + signLogRepository.countByStatus(SynchronizationStatus.FAILED);
    }

    // --- Helpers privés ---

    private EventBatchRequest buildEventBatchRequest(List<BJETokenSignLog> logs) {
        // The same machine id is attached to the whole batch, not to each event.
        String machineId = machineIDService.getMachineId();

        // Mapping BJETokenSignLog -> EventData
        List<EventData> events = logs.stream()
                .map(this::toEventData)
                .collect(Collectors.toList());

        return EventBatchRequest.builder()
                .machineId(machineId)
                .events(events)
                .build();
    }

    /**
     * clientId carries the log's local id so the server can refer to each event. eventType is
     * fixed because every event here comes from a signature log.
     */
    private EventData toEventData(BJETokenSignLog log) {
        return EventData.builder()
                .clientId(log.getLocalId()) // ID du log BJE comme référence client
                .eventType("SIGNATURE") // Toujours SIGNATURE pour les logs
                .eventData(buildEventPayload(log)) // JSON compact du log
                .eventTimestamp(log.getCreatedAt().toString())
                .build();
    }

    /**
     * Builds the JSON text by hand. Text fields go through escapeJson, and the two counters are
     * written unquoted as numbers. A missing origin is sent as an empty string, while other null
     * text fields go through String.valueOf and become the quoted text null.
     */
    private String buildEventPayload(BJETokenSignLog log) {
        // Format: {"cn":"...","assuranceLevel":"...","signMode":"...",...}
        return String.format(
                "{\"cn\":\"%s\",\"assuranceLevel\":\"%s\",\"signMode\":\"%s\",\"nbDocSign\":%d,\"nbDocTotal\":%d,\"status\":\"%s\",\"origin\":\"%s\"}",
                escapeJson(log.getCn()),
                escapeJson(log.getAssuranceLevel()),
                escapeJson(log.getSignMode()),
                log.getNbDocSign(),
                log.getNbDocTotal(),
                escapeJson(log.getStatus()),
                escapeJson(log.getOrigin() != null ? log.getOrigin() : ""));
    }

    // Échappe les guillemets, antislashs et caractères de contrôle pour une chaîne JSON
    private static String escapeJson(Object value) {
        // String.valueOf turns a null argument into the four characters null rather than throwing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // Only the double quote, the backslash and characters below 0x20 are escaped. For
            // example, the input a"b becomes a\"b, and a backslash is doubled.
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * All or nothing: a batch counts as synced only when eventsProcessed is non-null and equal to
     * eventsReceived. For example, 998 of 1000 processed marks all 1000 FAILED, so the 998 already
     * accepted are sent again on the next run.
     */
    private void applyEventAck(List<BJETokenSignLog> logs, EventAckResponse response) {
        // Logique stricte : succès si eventsProcessed == eventsReceived
        if (response.getEventsProcessed() != null
                && response.getEventsProcessed().equals(response.getEventsReceived())) {

            // Tous traités -> SYNCED
            logs.forEach(e -> e.setSynchronizationStatus(SynchronizationStatus.SYNCED));
            signLogRepository.saveAll(logs);

            log.info("Tous les événements marqués comme SYNCED");
        } else {
            // Échec partiel ou total selon "eventsProcessed" vs "eventsReceived"
            log.warn("Échec partiel: {}/{} événements traités",
                    response.getEventsProcessed(), response.getEventsReceived());

            // Server error details are only logged. They do not pick out which rows failed.
            if (response.getErrors() != null && !response.getErrors().isEmpty()) {
                log.error("Erreurs serveur: {}", response.getErrors());
            }

            // Option simple : tout FAILED si pas matching exact
            logs.forEach(e -> e.setSynchronizationStatus(SynchronizationStatus.FAILED));
            signLogRepository.saveAll(logs);
        }
    }

    /**
     * Synchronise les configurations de consentement
     */
    @Transactional
    public void syncConsentConfigs() {
        // Unlike events, the whole pending list is sent without a batch-size limit. An exception
        // from this query or from the save below propagates, because both run outside the try
        // block.
        List<ConsentConfig> pendingConfigs = consentConfigRepository.findPendingOrFailed();

        if (pendingConfigs.isEmpty()) {
            log.debug("Aucune configuration de consentement à synchroniser");
            return;
        }

        log.info("Synchronisation de {} configurations de consentement", pendingConfigs.size());

        // Marquer comme SYNCING
        pendingConfigs.forEach(config -> config.setSynchronizationStatus(SynchronizationStatus.SYNCING));
        // Marked SYNCING before the request, so a failure after this point is caught and turned
        // into FAILED.
        consentConfigRepository.saveAll(pendingConfigs);

        try {
            ConsentConfigBatchRequest request = ConsentConfigBatchRequest.builder()
                    .machineId(machineIDService.getMachineId())
                    .configs(pendingConfigs.stream().map(this::toConsentConfigData).collect(Collectors.toList()))
                    .build();

            String url = serverUrl + "/api/sync/consent-configs";
            SyncAckResponse response = restTemplate.postForObject(url, request, SyncAckResponse.class);

            // Both a null response and a response whose success flag is false lead to FAILED.
            applyConsentConfigAck(pendingConfigs, response);

        } catch (Exception e) {
            // The error is logged and not rethrown, so sync() continues with the next kind.
            log.error("Erreur lors de la synchronisation des configurations", e);
            pendingConfigs.forEach(config -> config.setSynchronizationStatus(SynchronizationStatus.FAILED));
            consentConfigRepository.saveAll(pendingConfigs);
        }
    }

    /**
     * Synchronise les historiques de signature
     */
    @Transactional
    public void syncSignatureHistories() {
        // Follows the same cycle as syncConsentConfigs: load pending or FAILED histories, mark
        // them SYNCING, send them all, then apply the acknowledgement.
        List<SignatureHistory> pendingHistories = signatureHistoryRepository.findPendingOrFailed();

        if (pendingHistories.isEmpty()) {
            log.debug("Aucun historique de signature à synchroniser");
            return;
        }

        log.info("Synchronisation de {} historiques de signature", pendingHistories.size());

        // Marquer comme SYNCING
        pendingHistories.forEach(history -> history.setSynchronizationStatus(SynchronizationStatus.SYNCING));
        // Saved as SYNCING before building the request, so a mapping or network error below resets
        // them to FAILED in the catch block.
        signatureHistoryRepository.saveAll(pendingHistories);

        try {
            SignatureHistoryBatchRequest request = SignatureHistoryBatchRequest.builder()
                    .machineId(machineIDService.getMachineId())
                    .histories(pendingHistories.stream().map(this::toSignatureHistoryData)
                            .collect(Collectors.toList()))
                    .build();

            String url = serverUrl + "/api/sync/signature-histories";
            SyncAckResponse response = restTemplate.postForObject(url, request, SyncAckResponse.class);

            applySignatureHistoryAck(pendingHistories, response);

        } catch (Exception e) {
            // Not rethrown, so site permissions are still synced in the same run.
            log.error("Erreur lors de la synchronisation des historiques", e);
            pendingHistories.forEach(history -> history.setSynchronizationStatus(SynchronizationStatus.FAILED));
            signatureHistoryRepository.saveAll(pendingHistories);
        }
    }

    /**
     * Synchronise les permissions de sites
     */
    @Transactional
    public void syncSitePermissions() {
        // Same cycle again for site permissions, sent to the site-permissions endpoint.
        List<SitePermission> pendingPermissions = sitePermissionRepository.findPendingOrFailed();

        if (pendingPermissions.isEmpty()) {
            log.debug("Aucune permission de site à synchroniser");
            return;
        }

        log.info("Synchronisation de {} permissions de site", pendingPermissions.size());

        // Marquer comme SYNCING
        pendingPermissions.forEach(permission -> permission.setSynchronizationStatus(SynchronizationStatus.SYNCING));
        sitePermissionRepository.saveAll(pendingPermissions);

        try {
            SitePermissionBatchRequest request = SitePermissionBatchRequest.builder()
                    .machineId(machineIDService.getMachineId())
                    .permissions(
                            pendingPermissions.stream().map(this::toSitePermissionData).collect(Collectors.toList()))
                    .build();

            String url = serverUrl + "/api/sync/site-permissions";
            SyncAckResponse response = restTemplate.postForObject(url, request, SyncAckResponse.class);

            applySitePermissionAck(pendingPermissions, response);

        } catch (Exception e) {
            // Any failure during the request or the acknowledgement leaves the whole list FAILED
            // for the next run.
            log.error("Erreur lors de la synchronisation des permissions", e);
            pendingPermissions.forEach(permission -> permission.setSynchronizationStatus(SynchronizationStatus.FAILED));
            sitePermissionRepository.saveAll(pendingPermissions);
        }
    }

    // --- Méthodes de mapping ---

    private ConsentConfigData toConsentConfigData(ConsentConfig config) {
        // localId is the local primary key, sent so the server can match rows across repeated
        // sends.
        return ConsentConfigData.builder()
                .localId(config.getId())
                .defaultConsentDurationMinutes(config.getDefaultConsentDurationMinutes())
                .createdAt(config.getCreatedAt())
                .updatedAt(config.getUpdatedAt())
                .build();
    }

    private SignatureHistoryData toSignatureHistoryData(SignatureHistory history) {
        // The assurance level and sign type enums are sent as their name() strings, and a null
        // enum is sent as null.
        return SignatureHistoryData.builder()
                .localId(history.getId())
                .signatureDate(history.getSignatureDate())
                .sourceSite(history.getSourceSite())
                .documentNames(history.getDocumentNames())
                .assuranceLevel(history.getAssuranceLevel() != null ? history.getAssuranceLevel().name() : null)
                .signType(history.getSignType() != null ? history.getSignType().name() : null)
                .sessionId(history.getSessionId())
                .documentHash(history.getDocumentHash())
                .certificateAlias(history.getCertificateAlias())
                .userIp(history.getUserIp())
                .consentGiven(history.getConsentGiven())
                .signatureSuccess(history.getSignatureSuccess())
                .errorMessage(history.getErrorMessage())
                .fileSizeBytes(history.getFileSizeBytes())
                .pageUrl(history.getPageUrl())
                .documentType(history.getDocumentType())
                .createdAt(history.getCreatedAt())
                .build();
    }

    private SitePermissionData toSitePermissionData(SitePermission permission) {
        // The permission type is sent as its enum name(); unlike the history mapping, there is no
        // null check here.
        return SitePermissionData.builder()
                .localId(permission.getId())
                .domain(permission.getDomain())
                .permissionType(permission.getPermissionType().name())
                .consentDurationMinutes(permission.getConsentDurationMinutes())
                .lastConsentGiven(permission.getLastConsentGiven())
                .createdAt(permission.getCreatedAt())
                .updatedAt(permission.getUpdatedAt())
                .build();
    }

    // --- Méthodes de gestion des réponses ---

    private void applyConsentConfigAck(List<ConsentConfig> configs, SyncAckResponse response) {
        // success() is the only field read from the response. It marks the whole list either
        // SYNCED or FAILED.
        if (response != null && response.getSuccess()) {
            configs.forEach(config -> config.setSynchronizationStatus(SynchronizationStatus.SYNCED));
            consentConfigRepository.saveAll(configs);
            log.info("✅ {} configurations synchronisées avec succès", configs.size());
        } else {
            configs.forEach(config -> config.setSynchronizationStatus(SynchronizationStatus.FAILED));
            consentConfigRepository.saveAll(configs);
            log.warn("⚠️ Échec de synchronisation pour {} configurations", configs.size());
        }
    }

    private void applySignatureHistoryAck(List<SignatureHistory> histories, SyncAckResponse response) {
        // Same acknowledgement rule as for consent configurations, applied to histories.
        if (response != null && response.getSuccess()) {
            histories.forEach(history -> history.setSynchronizationStatus(SynchronizationStatus.SYNCED));
            signatureHistoryRepository.saveAll(histories);
            log.info("✅ {} historiques synchronisés avec succès", histories.size());
        } else {
            histories.forEach(history -> history.setSynchronizationStatus(SynchronizationStatus.FAILED));
            signatureHistoryRepository.saveAll(histories);
            log.warn("⚠️ Échec de synchronisation pour {} historiques", histories.size());
        }
    }

    private void applySitePermissionAck(List<SitePermission> permissions, SyncAckResponse response) {
        // Same rule again for site permissions.
        if (response != null && response.getSuccess()) {
            permissions.forEach(permission -> permission.setSynchronizationStatus(SynchronizationStatus.SYNCED));
            sitePermissionRepository.saveAll(permissions);
            log.info("✅ {} permissions synchronisées avec succès", permissions.size());
        } else {
            permissions.forEach(permission -> permission.setSynchronizationStatus(SynchronizationStatus.FAILED));
            sitePermissionRepository.saveAll(permissions);
            log.warn("⚠️ Échec de synchronisation pour {} permissions", permissions.size());
        }
    }
}
