package bj.asin.bjeTokenDriver.metier.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService.ConsentDecision;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import java.time.LocalDateTime;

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
    SitePermissionRepository permissionRepository;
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
        permissionService.requireConsent("site-a.example", 15);
        ConsentDecision decision = consentService.checkConsent("https://site-a.example/");
        assertTrue(decision.isConsentRequired());
        assertEquals(15, decision.getDurationMinutes());
    }

    @Test
    void siteApprouveActifPasseSansQuestion() {
        consentService.recordDecision("https://site-a.example/page", true, 30);
        SitePermission stored = permissionService.findBySite("site-a.example");
        assertEquals(PermissionType.APPROVED, stored.getPermissionType());
        assertEquals(30, stored.getConsentDurationMinutes());

        ConsentDecision decision = consentService.checkConsent("https://site-a.example/autre");
        assertFalse(decision.isConsentRequired());
        assertTrue(decision.isApproved());
    }

    @Test
    void siteApprouveExpireRedemande() {
        SitePermission permission = permissionService.approve("site-a.example", 30);
        permission.setLastConsentGiven(LocalDateTime.now().minusMinutes(31));
        permissionRepository.save(permission);

        ConsentDecision decision = consentService.checkConsent("https://site-a.example");
        assertTrue(decision.isConsentRequired());
        assertEquals(30, decision.getDurationMinutes());
    }

    @Test
    void siteBloqueRefuseAvecUneRaison() {
        consentService.recordDecision("site-b.example", false, null);
        assertEquals(PermissionType.BLOCKED, permissionService.findBySite("site-b.example").getPermissionType());

        ConsentDecision decision = consentService.checkConsent("http://site-b.example/signer");
        assertFalse(decision.isConsentRequired());
        assertFalse(decision.isApproved());
        assertTrue(decision.getReason().contains("site-b.example"));
    }

    @Test
    void signatureEnregistreeDansLHistorique() {
        consentService.recordSignature("https://site-a.example/page", "contrat.pdf", AssuranceLevel.HIGH,
                SignType.IMAGE, "contrat_sign.pdf", "Jean Dupont", "127.0.0.1", true);
        consentService.recordSignature("https://site-a.example/page", "devis.pdf", AssuranceLevel.LOW,
                SignType.TRANSPARENT, "Erreur de token: PIN", "Jean Dupont", "127.0.0.1", false);

        SignatureHistory ok = historyService.searchBySite("contrat").get(0);
        assertEquals("site-a.example", ok.getSourceSite());
        assertEquals("https://site-a.example/page", ok.getPageUrl());
        assertEquals(AssuranceLevel.HIGH, ok.getAssuranceLevel());
        assertEquals(SignType.IMAGE, ok.getSignType());
        assertEquals("contrat_sign.pdf", ok.getSessionId());
        assertEquals("Jean Dupont", ok.getCertificateAlias());
        assertEquals("127.0.0.1", ok.getUserIp());
        assertTrue(ok.getSignatureSuccess());
        assertNull(ok.getErrorMessage());

        SignatureHistory failed = historyService.searchBySite("devis").get(0);
        assertFalse(failed.getSignatureSuccess());
        assertEquals("Erreur de token: PIN", failed.getErrorMessage());
    }

    @Test
    void configurationParDefautCreeePuisModifiee() {
        assertEquals(0, configRepository.count());
        assertEquals(60, consentService.getDefaultConfig().getDefaultConsentDurationMinutes());
        consentService.updateDefaultConfig(15);
        assertEquals(1, configRepository.count());
        assertEquals(15, consentService.getDefaultConfig().getDefaultConsentDurationMinutes());
        assertEquals(15, consentService.checkConsent("nouveau.example").getDurationMinutes());
    }
}
