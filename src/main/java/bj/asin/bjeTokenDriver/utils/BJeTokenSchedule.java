/*
 * Runs an hourly check of a remote software list for a Windows build newer than the running one,
 * and moves pending sign logs out of the NEW status. The check reads two instants from
 * Preferences: the last check and the earliest time for the next alert. It calls the server only
 * when that alert time has passed and more than 60 minutes have gone by since the last check. When
 * it finds a newer build, it shows a notice, stores the available version code and sets the next
 * alert one day ahead. The sign-log method, gated by Util.canSynchronize(), pages through NEW
 * records and saves them with the default status.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.Software;
import bj.asin.bjeTokenDriver.payload.SoftwareVersion;
import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Configuration
@EnableScheduling
@EnableAsync
public class BJeTokenSchedule {

    private static final Logger log = LoggerFactory.getLogger(BJeTokenSchedule.class);

    private final Preferences preferences;
    private final RestTemplate restTemplate;
    private final BJETokenSignLogRepository signLogRepository;

    /**
     * Builds its own RestTemplate from the injected qualified bean, carrying over only its message
     * converters, interceptors, error handler and URI template handler; the injected instance
     * itself is not used for requests.
     */
    public BJeTokenSchedule(Preferences preferences, @Qualifier("restTemplateWithUnsafeSSL") RestTemplate restTemplate, BJETokenSignLogRepository signLogRepository) {
        this.preferences = preferences;
        this.restTemplate = new RestTemplate(restTemplate.getMessageConverters());
        this.restTemplate.setInterceptors(restTemplate.getInterceptors());
        this.restTemplate.setErrorHandler(restTemplate.getErrorHandler());
        this.restTemplate.setUriTemplateHandler(restTemplate.getUriTemplateHandler());
        this.signLogRepository = signLogRepository;
    }

    @Async
    @Scheduled(cron = "0 0 * * * *")
    public void checkBjeTokenVersion() {

        // Missing keys fall back to a fixed past instant, so both guards below pass on a first
        // run; values are stored as Instant.toString() text and parsed back, and a malformed
        // stored value makes Instant.parse throw.
        Instant lastCheck = Instant.parse(this.preferences.get("last_check_bjetoken_version", Instant.parse("2025-03-05T08:00:00.037Z").toString()));
        Instant nextAlert = Instant.parse(this.preferences.get("next_bjetoken_version_alert", Instant.parse("2025-03-05T08:00:00.037Z").toString()));

        // toMinutes truncates, e.g. a gap of 60 min 30 s gives 60 and the call is skipped, while
        // 61 min passes; both the expired alert and this gap are required.
        if(nextAlert.isBefore(Instant.now()) && Duration.between(lastCheck, Instant.now()).toMinutes() > 60) {

            ResponseEntity<List<Software>> response = this.restTemplate.exchange(
                    BjEtokenDriverApplication.dataUrl,
                    HttpMethod.GET, null,new ParameterizedTypeReference<List<Software>>() {
                    });

            // A null body makes requireNonNull throw, ending the run with no preference written;
            // only the first entry whose OS name contains "windows" in any case is handled, since
            // the return below leaves the loop.
            for (Software software : Objects.requireNonNull(response.getBody())){
                if(software.getOs().toLowerCase().contains("windows")){
                    // An in-place ascending sort by version code puts the highest build last; an
                    // empty file list makes the get(size - 1) below throw.
                    software.getFiles().sort(Comparator.comparingInt(SoftwareVersion::getVersionCode));
                    // The newest remote code is compared with the running application's code from
                    // Version; an equal or lower code leaves the alert time unchanged, so the next
                    // check depends only on the 60-minute rule.
                    if(software.getFiles().get(software.getFiles().size() - 1).getVersionCode()>new Version().getVersionCode()){
                        log.info("Mise a jour disponible");
                        BjEtokenDriverApplication.showUpdateNotice();
                        this.preferences.put("bjetoken_version_available", String.valueOf(software.getFiles().get(software.getFiles().size() - 1).getVersionCode()));
                        // Keeps nextAlert one day in the future, so the first guard blocks every
                        // check until then.
                        this.preferences.put("next_bjetoken_version_alert", Instant.now().plus(Duration.ofDays(1)).toString());
                    }
                    // La date de dernière vérification n'est mise à jour que si une version Windows a été trouvée
                    this.preferences.put("last_check_bjetoken_version", Instant.now().toString());
                    return;
                }
            }
        }

    }

    public void syncNewSignLogs() {

        if(Util.canSynchronize()) {
            int page = 0;
            int size = 100;
            // Traite la première page tant qu'il reste des signatures NEW (les signatures marquées quittent ce statut)
            Page<BJETokenSignLog> newSigns = signLogRepository.findPageByStatus(SynchronizationStatus.NEW, PageRequest.of(page,size));
            while (newSigns.hasContent()) {
                List<BJETokenSignLog> signs = newSigns.getContent();
                // The loop ends only because saved records no longer match NEW, e.g. 250 NEW
                // records are handled as 100, 100, 50, then an empty page stops it.
                signs.forEach(bjeTokenSignLog -> bjeTokenSignLog.setSynchronizationStatus(SynchronizationStatus.DEFAULT_STATUS));
                this.signLogRepository.saveAll(signs);
                newSigns = signLogRepository.findPageByStatus(SynchronizationStatus.NEW, PageRequest.of(page,size));
            }
        }
    }
}
