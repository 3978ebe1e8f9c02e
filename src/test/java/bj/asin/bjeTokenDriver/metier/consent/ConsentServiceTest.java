/*
 * JPA slice test that loads only the three consent services over an embedded database. Each test
 * method is rolled back when it ends. Through ConsentService it checks how a URL is reduced to a
 * domain, which duration a consent request carries, how a failed signature is stored, and how the
 * default configuration is created and chosen.
 */
package bj.asin.bjeTokenDriver.metier.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService.ConsentDecision;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;

@DataJpaTest
@Import({ConsentService.class, SitePermissionService.class, SignatureHistoryService.class})
class ConsentServiceTest {

    @Autowired
    ConsentService consentService;
    @Autowired
    SitePermissionService permissionService;
    @Autowired
    SignatureHistoryService historyService;
    @Autowired
    ConsentConfigRepository configRepository;

    @Test
    void siteInconnuDemandeLeConsentementAvecLaDureeParDefaut() {
        ConsentDecision decision = consentService.checkConsent("https://www.site-a.example/page?x=1");
        assertTrue(decision.isConsentRequired());
        assertFalse(decision.isApproved());
        assertEquals("site-a.example", decision.getDomain());
        assertEquals(60, decision.getDurationMinutes());
    }

    @Test
    void siteADemanderRedemandeAvecSaDuree() {
        // A per-site duration of 15 overrides the default in the returned decision.
        permissionService.requireConsent("site-a.example", 15);
        ConsentDecision decision = consentService.checkConsent("https://site-a.example/");
        assertTrue(decision.isConsentRequired());
        assertEquals(15, decision.getDurationMinutes());
    }

    @Test
    void signatureEchoueeEnregistreeAvecSonErreur() {
        consentService.recordSignature("https://site-a.example/page", "devis.pdf", AssuranceLevel.LOW,
                SignType.TRANSPARENT, "Erreur de token: PIN", "Jean Dupont", "127.0.0.1", false);

        // The lookup uses a fragment of the document name, not of the site, and still finds the
        // row.
        SignatureHistory failed = historyService.searchBySite("devis").get(0);
        assertEquals("site-a.example", failed.getSourceSite());
        assertFalse(failed.getSignatureSuccess());
        assertEquals("Erreur de token: PIN", failed.getErrorMessage());
    }

    @Test
    void configurationParDefautCreeePuisModifiee() {
        // The table starts empty. getDefaultConfig still reports 60, and updateDefaultConfig
        // leaves exactly one row.
        assertEquals(0, configRepository.count());
        assertEquals(60, consentService.getDefaultConfig().getDefaultConsentDurationMinutes());
        consentService.updateDefaultConfig(15);
        assertEquals(1, configRepository.count());
        assertEquals(15, consentService.getDefaultConfig().getDefaultConsentDurationMinutes());
        // The updated default also applies when checkConsent meets an unknown domain.
        assertEquals(15, consentService.checkConsent("nouveau.example").getDurationMinutes());

        // Une seconde ligne de configuration : la plus récente est retenue
        ConsentConfig newer = new ConsentConfig();
        newer.setDefaultConsentDurationMinutes(5);
        // This row is saved directly through the repository to add a second configuration next to
        // the one updateDefaultConfig wrote.
        configRepository.save(newer);
        assertEquals(5, consentService.getDefaultConfig().getDefaultConsentDurationMinutes());
    }
}
