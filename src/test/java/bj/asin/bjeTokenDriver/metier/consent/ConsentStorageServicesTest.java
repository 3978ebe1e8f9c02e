/*
 * Exercises SitePermissionService and SignatureHistoryService on the embedded database of a JPA
 * slice. Each test seeds rows through the services and then checks the queries, statistics, expiry
 * cleanup, CSV export and purge. Domains given as URLs, with www or in mixed case, must map to one
 * lowercase key. Dates are relative to now, so the minute and day offsets decide which rows fall
 * inside each window.
 */
package bj.asin.bjeTokenDriver.metier.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService.HistoryStatistics;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService.PermissionStatistics;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;

/**
 * Permissions par site et historique des signatures sur H2.
 */
@DataJpaTest
@Import({SitePermissionService.class, SignatureHistoryService.class})
class ConsentStorageServicesTest {

    @Autowired
    SitePermissionService permissionService;
    @Autowired
    SignatureHistoryService historyService;
    @Autowired
    SitePermissionRepository permissionRepository;

    // Maps permissions to their domains so that whole ordered lists can be compared in one
    // assertion.
    private static List<String> domains(List<SitePermission> permissions) {
        return permissions.stream().map(SitePermission::getDomain).collect(Collectors.toList());
    }

    @Test
    void permissionsRequetesStatistiquesNettoyageSuppression() {
        permissionService.approve("https://www.B-site.example/page", 30);
        permissionService.block("a-site.example");
        permissionService.requireConsent("c-site.example", 0);
        permissionService.approve("b-site.example", 30);

        // There are three domains, not four: both b-site approvals land on the same domain, and
        // the list comes back sorted by domain.
        assertEquals(List.of("a-site.example", "b-site.example", "c-site.example"), domains(permissionService.findAllSorted()));
        assertEquals(List.of("b-site.example"), domains(permissionService.findAllApproved()));
        assertEquals(List.of("a-site.example"), domains(permissionService.findAllBlocked()));
        assertEquals(List.of("c-site.example"), domains(permissionService.findAllAskConsent()));
        // The search term is trimmed and matched without regard to case, so " B-S " finds
        // b-site.example.
        assertEquals(List.of("b-site.example"), domains(permissionService.searchBySite(" B-S ")));

        PermissionStatistics stats = permissionService.getStatistics();
        assertEquals(3, stats.total);
        assertEquals(1, stats.approved);
        assertEquals(1, stats.blocked);
        assertEquals(1, stats.consentRequired);

        SitePermission approved = permissionService.findBySite("b-site.example");
        // The approval is backdated by 31 minutes against its own 30-minute duration, so it counts
        // as expired even though the cleanup default passed is 60.
        approved.setLastConsentGiven(LocalDateTime.now().minusMinutes(31));
        permissionRepository.save(approved);
        assertEquals(1, permissionService.cleanupExpired(60));
        SitePermission expired = permissionService.findBySite("b-site.example");
        // Expiry sets the site back to ask-consent and clears its consent time instead of deleting
        // the row.
        assertEquals(PermissionType.ASK_CONSENT, expired.getPermissionType());
        assertNull(expired.getLastConsentGiven());

        // Removal also accepts a URL and reduces it to the domain.
        permissionService.remove("https://a-site.example/");
        assertNull(permissionService.findBySite("a-site.example"));
    }

    private SignatureHistory signature(String site, String document, AssuranceLevel level, int daysAgo) {
        // Builds a successful IMAGE signature dated daysAgo days back and stores it through the
        // service.
        SignatureHistory history = new SignatureHistory(site, document, level, SignType.IMAGE, "s1", "Jean", "127.0.0.1", true);
        history.setSignatureDate(LocalDateTime.now().minusDays(daysAgo));
        return historyService.record(history);
    }

    @Test
    void historiqueRequetesStatistiquesCsvEtPurge() {
        signature("site-a.example", "contrat.pdf", AssuranceLevel.HIGH, 0);
        signature("site-a.example", "devis \"v2\".pdf", AssuranceLevel.LOW, 1);
        SignatureHistory old = signature("site-b.example", "ancien.pdf", AssuranceLevel.HIGH, 40);
        historyService.markFailed(old.getId(), "PIN incorrect");
        // On record, a null site and a blank document name are replaced by default values.
        SignatureHistory blank = historyService.record(new SignatureHistory(null, " ", null, null, null, null, null, true));
        assertEquals("unknown", blank.getSourceSite());
        assertEquals("Document sans nom", blank.getDocumentNames());

        // The blank record, stored last, is expected at the top of the first page.
        assertEquals("Document sans nom", historyService.findRecentPage(0, 2).getContent().get(0).getDocumentNames());
        assertEquals(2, historyService.findRecent(2).size());
        assertEquals(2, historyService.findByAssuranceLevel(AssuranceLevel.HIGH).size());
        assertEquals(1, historyService.searchBySite("DEVIS").size());
        assertEquals(3, historyService.findBetween(null, null).size());

        HistoryStatistics stats = historyService.getStatistics();
        assertEquals(4, stats.total);
        assertEquals(3, stats.success);
        assertEquals(1, stats.failed);
        // Of the four rows, only the one dated now and the blank one count toward the last 24
        // hours.
        assertEquals(2, stats.last24h);
        assertEquals(2, stats.topSites.get("site-a.example"));
        assertTrue(historyService.buildSummary().contains("Total signatures: 4"));

        String csv = historyService.exportCsv(LocalDateTime.now().minusDays(2), null);
        assertTrue(csv.startsWith("Date,Site Source,Documents"));
        // Text fields are quoted and inner quotes are doubled, so devis "v2".pdf becomes "devis
        // ""v2"".pdf"; booleans are written bare, and an absent error message becomes an empty
        // quoted field.
        assertTrue(csv.contains("\"devis \"\"v2\"\".pdf\",\"LOW\",\"IMAGE\",\"Jean\",\"127.0.0.1\",true,true,\"\""));
        // The 40-day-old row falls before the two-day lower bound and is left out.
        assertFalse(csv.contains("ancien.pdf"));

        // A zero age is rejected; an age of 30 days removes only the 40-day-old row.
        assertThrows(IllegalArgumentException.class, () -> historyService.purgeOlderThan(0));
        assertEquals(1, historyService.purgeOlderThan(30));
        assertTrue(historyService.searchBySite("ancien").isEmpty());
    }
}
