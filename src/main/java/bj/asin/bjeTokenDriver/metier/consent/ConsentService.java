package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de consentement : décide si un site peut signer, enregistre les décisions
 * de l'utilisateur et l'historique des signatures.
 */
@Service
public class ConsentService {

    private static final Logger logger = LoggerFactory.getLogger(ConsentService.class);

    private final SitePermissionService sitePermissionService;
    private final SignatureHistoryService signatureHistoryService;
    private final ConsentConfigRepository consentConfigRepository;

    public ConsentService(SitePermissionService sitePermissionService,
                          SignatureHistoryService signatureHistoryService,
                          ConsentConfigRepository consentConfigRepository) {
        this.sitePermissionService = sitePermissionService;
        this.signatureHistoryService = signatureHistoryService;
        this.consentConfigRepository = consentConfigRepository;
    }

    /**
     * Décide pour le site appelant (Referer) : bloqué, autorisé sans question, ou consentement à demander.
     *
     * @param referer URL ou domaine du site appelant
     * @return la décision
     */
    @Transactional
    public ConsentDecision checkConsent(String referer) {
        String domain = sitePermissionService.normalizeSite(referer);
        Integer defaultDuration = getDefaultConfig().getDefaultConsentDurationMinutes();
        SitePermission permission = sitePermissionService.findBySite(domain);

        if (permission == null) {
            return new ConsentDecision(true, false, domain, defaultDuration, "Site inconnu, consentement requis");
        }
        if (permission.getPermissionType() == PermissionType.BLOCKED) {
            return new ConsentDecision(false, false, domain, null, "Site bloqué: " + domain);
        }
        Integer duration = permission.resolveConsentDuration(defaultDuration);
        if (permission.getPermissionType() == PermissionType.APPROVED && permission.isConsentActive(defaultDuration)) {
            return new ConsentDecision(false, true, domain, duration, "Consentement actif");
        }
        // ASK_CONSENT, ou consentement expiré : on redemande
        return new ConsentDecision(true, false, domain, duration, "Consentement requis");
    }

    /**
     * Enregistre la décision de l'utilisateur : approuvé pour une durée, ou bloqué.
     */
    @Transactional
    public void recordDecision(String domain, boolean approved, Integer durationMinutes) {
        if (approved) {
            sitePermissionService.approve(domain, durationMinutes);
        } else {
            sitePermissionService.block(domain);
        }
    }

    /**
     * Remet le site au consentement à demander, avec sa durée.
     */
    @Transactional
    public void requireConsent(String domain, Integer durationMinutes) {
        sitePermissionService.requireConsent(domain, durationMinutes);
    }

    /**
     * Enregistre une signature (réussie ou non) dans l'historique.
     *
     * @param detail nom du fichier signé, identifiant, ou message d'erreur en cas d'échec
     */
    @Transactional
    public void recordSignature(String referer, String documentName, AssuranceLevel assuranceLevel,
                                SignType signType, String detail, String certificateAlias,
                                String clientIp, boolean success) {
        SignatureHistory history = new SignatureHistory(sitePermissionService.normalizeSite(referer), documentName, assuranceLevel,
                signType, detail, certificateAlias, clientIp, true);
        history.setPageUrl(referer);
        if (!success) {
            history.fail(detail);
        }
        signatureHistoryService.record(history);
    }

    /**
     * Configuration globale du consentement, créée avec sa durée par défaut si elle n'existe pas.
     */
    @Transactional
    public ConsentConfig getDefaultConfig() {
        return consentConfigRepository.findLatest().stream().findFirst().orElseGet(() -> {
            logger.info("Création de la configuration de consentement par défaut");
            return consentConfigRepository.save(new ConsentConfig());
        });
    }

    /**
     * Change la durée de consentement par défaut (minutes).
     */
    @Transactional
    public void updateDefaultConfig(Integer defaultDurationMinutes) {
        ConsentConfig config = getDefaultConfig();
        config.setDefaultConsentDurationMinutes(defaultDurationMinutes);
        consentConfigRepository.save(config);
        logger.info("Durée de consentement par défaut: {} minutes", defaultDurationMinutes);
    }

    /**
     * Résultat de checkConsent.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    public static class ConsentDecision {
        private final boolean consentRequired;
        private final boolean approved;
        private final String domain;
        private final Integer durationMinutes;
        private final String reason;
    }
}
