/*
 * Unit-tests EventSyncServiceImpl with mocked repositories, RestTemplate and MachineIDService,
 * with batchSize set to 2 and sync enabled by reflection. The event step takes NEW and FAILED sign
 * logs, marks a batch SYNCING before posting it, and sets SYNCED or FAILED from the
 * acknowledgement. sync() skips the consent steps of a run whose event step fails. Each consent
 * step posts its rows to its own endpoint. Success sets the rows SYNCED, while a false or null
 * acknowledgement or an error sets them FAILED, without stopping the next step.
 */
package bj.asin.bjeTokenDriver.services.server;

import static bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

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

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

class EventSyncServiceImplTest {

    private static final String URL = "https://localhost:9443";

    private final BJETokenSignLogRepository signLogs = mock(BJETokenSignLogRepository.class);
    private final ConsentConfigRepository configs = mock(ConsentConfigRepository.class);
    private final SignatureHistoryRepository histories = mock(SignatureHistoryRepository.class);
    private final SitePermissionRepository permissions = mock(SitePermissionRepository.class);
    private final RestTemplate rest = mock(RestTemplate.class);
    private final MachineIDService machine = mock(MachineIDService.class);
    private EventSyncServiceImpl service;
    /** Statuts vus au moment de l'envoi. */
    private final List<SynchronizationStatus> statusAtPost = new ArrayList<>();

    @BeforeEach
    void setUp() {
        service = new EventSyncServiceImpl(signLogs, configs, histories, permissions, rest, machine);
        ReflectionTestUtils.setField(service, "serverUrl", URL);
        // A batch size of 2 makes three pending logs split into a batch of two plus one row left
        // for a later run.
        ReflectionTestUtils.setField(service, "batchSize", 2);
        ReflectionTestUtils.setField(service, "syncEnabled", true);
        when(machine.getMachineId()).thenReturn("machine-1");
    }

    private static List<BJETokenSignLog> logs(int n) {
        List<BJETokenSignLog> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            BJETokenSignLog log = BJETokenSignLog.builder().localId(i).cn("cn" + i).synchronizationStatus(NEW).build();
            log.setCreatedAt(Instant.now());
            list.add(log);
        }
        return list;
    }

    private static List<SynchronizationStatus> statuses(List<BJETokenSignLog> logs) {
        return logs.stream().map(BJETokenSignLog::getSynchronizationStatus).collect(Collectors.toList());
    }

    @Test
    void partialOrIncompleteEventAckMarksTheWholeBatchFailed() {
        // Trois lignes en attente, lots de deux : la troisième attend le tour suivant
        List<BJETokenSignLog> pending = logs(3);
        when(signLogs.findByStatusIn(List.of(NEW, FAILED))).thenReturn(pending);
        List<BJETokenSignLog> batch = pending.subList(0, 2);
        // The first answer acknowledges 2 received but only 1 processed. That mismatch fails both
        // rows of the batch, and the third row stays NEW because it is never posted.
        when(rest.postForObject(anyString(), any(), eq(EventAckResponse.class))).thenAnswer(inv -> {
            statusAtPost.addAll(statuses(batch));
            return EventAckResponse.builder().eventsReceived(2).eventsProcessed(1).build();
        }).thenReturn(EventAckResponse.builder().eventsReceived(2).build());
        assertEquals(1, service.syncEvents());
        assertEquals(List.of(SYNCING, SYNCING), statusAtPost);
        assertEquals(List.of(FAILED, FAILED, NEW), statuses(pending));

        // Resetting the two rows to NEW lets the next call pick the same batch again, since the
        // stubbed query returns these same objects.
        batch.forEach(l -> l.setSynchronizationStatus(NEW));
        // eventsProcessed absent : le lot passe FAILED (le retour en int lève ensuite)
        assertThrows(RuntimeException.class, service::syncEvents);
        assertEquals(List.of(FAILED, FAILED), statuses(batch));
    }

    @Test
    void nullEventAckResetsSyncingRowsToFailedAndRethrows() {
        List<BJETokenSignLog> batch = logs(2);
        when(signLogs.findByStatusIn(any())).thenReturn(batch);
        // The SYNCING query is stubbed so a reset of SYNCING rows finds this batch. Both rows end
        // FAILED and the exception still reaches the caller.
        when(signLogs.findByStatus(SYNCING)).thenReturn(batch);
        when(rest.postForObject(anyString(), any(), eq(EventAckResponse.class))).thenReturn(null);
        assertThrows(RuntimeException.class, service::syncEvents);
        assertEquals(List.of(FAILED, FAILED), statuses(batch));
    }

    @Test
    void nothingPendingSendsNothing() {
        when(signLogs.findByStatusIn(any())).thenReturn(List.of());
        // An empty pending list gives 0 and no post at all.
        assertEquals(0, service.syncEvents());
        verifyNoInteractions(rest);
    }

    @Test
    void disabledSyncDoesNothing() {
        ReflectionTestUtils.setField(service, "syncEnabled", false);
        // With syncEnabled false, sync touches no repository and not the RestTemplate.
        service.sync();
        verifyNoInteractions(signLogs, configs, histories, permissions, rest);
    }

    @Test
    void failedEventStepSkipsTheConsentStepsOfThatRun() {
        when(signLogs.findByStatusIn(any())).thenReturn(logs(1));
        when(rest.postForObject(anyString(), any(), any())).thenThrow(new ResourceAccessException("hors ligne"));
        // A post throwing ResourceAccessException ends the run after the event step, so no consent
        // repository is queried.
        service.sync();
        verifyNoInteractions(configs, histories, permissions);
    }

    @Test
    void syncSendsEachConsentListAndAppliesItsAck() {
        ConsentConfig config = new ConsentConfig();
        SignatureHistory history = new SignatureHistory();
        SitePermission permission = new SitePermission();
        permission.setPermissionType(SitePermission.PermissionType.APPROVED);
        when(configs.findPendingOrFailed()).thenReturn(List.of(config));
        when(histories.findPendingOrFailed()).thenReturn(List.of(history));
        when(permissions.findPendingOrFailed()).thenReturn(List.of(permission));
        // One outcome per endpoint: success true, success false, and null. Only the config answer
        // records a status, which shows the config row was SYNCING when posted; the rows end
        // SYNCED, FAILED and FAILED.
        when(rest.postForObject(eq(URL + "/api/sync/consent-configs"), any(), eq(SyncAckResponse.class)))
                .thenAnswer(inv -> {
                    statusAtPost.add(config.getSynchronizationStatus());
                    return SyncAckResponse.builder().success(true).build();
                });
        when(rest.postForObject(eq(URL + "/api/sync/signature-histories"), any(), eq(SyncAckResponse.class)))
                .thenReturn(SyncAckResponse.builder().success(false).build());
        when(rest.postForObject(eq(URL + "/api/sync/site-permissions"), any(), eq(SyncAckResponse.class)))
                .thenReturn(null);

        service.sync();

        assertEquals(List.of(SYNCING), statusAtPost);
        assertEquals(SYNCED, config.getSynchronizationStatus());
        assertEquals(FAILED, history.getSynchronizationStatus());
        assertEquals(FAILED, permission.getSynchronizationStatus());
    }

    @Test
    void consentStepErrorMarksItsRowsFailedAndTheNextStepStillRuns() {
        ConsentConfig config = new ConsentConfig();
        SignatureHistory history = new SignatureHistory();
        when(configs.findPendingOrFailed()).thenReturn(List.of(config));
        when(histories.findPendingOrFailed()).thenReturn(List.of(history));
        // The config post throws, and its row ends FAILED while the history step still runs and
        // ends SYNCED. The config list is saved twice during this run.
        when(rest.postForObject(eq(URL + "/api/sync/consent-configs"), any(), any()))
                .thenThrow(new ResourceAccessException("hors ligne"));
        when(rest.postForObject(eq(URL + "/api/sync/signature-histories"), any(), any()))
                .thenReturn(SyncAckResponse.builder().success(true).build());

        service.sync();

        assertEquals(FAILED, config.getSynchronizationStatus());
        assertEquals(SYNCED, history.getSynchronizationStatus());
        verify(configs, times(2)).saveAll(List.of(config));
    }
}
