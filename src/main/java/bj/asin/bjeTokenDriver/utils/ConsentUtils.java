/*
 * Centralises consent for signing requests. It resolves a certificate's assurance level and asks
 * ConsentService whether the calling site, taken from the request referer, needs consent. When
 * consent is needed it shows ConsentDialog and records the user's choice, and it later records the
 * signature outcome in the history. checkConsent returns null to mean "proceed" and a ready-made
 * error ResponseEntity otherwise, so callers must test for null before signing. Assurance lookups
 * give HIGH when the alias is blank, unmatched or the lookup fails, and authentication contexts
 * take their name from that level.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.windows.ConsentDialog;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Utilitaires pour la gestion centralisée du consentement
 */
@Component
public class ConsentUtils {

    private static final Logger log = LoggerFactory.getLogger(ConsentUtils.class);

    private final ConsentService consentService;
    private final CertificateManager certificateManager;

    public ConsentUtils(ConsentService consentService, CertificateManager certificateManager) {
        this.consentService = consentService;
        this.certificateManager = certificateManager;
    }

    /**
     * Récupère le niveau d'assurance réel d'un certificat
     */
    public AssuranceLevel getAssuranceLevel(String alias) {
        // A null, empty or whitespace-only alias returns HIGH without consulting the certificate
        // manager.
        if (alias == null || alias.trim().isEmpty()) {
            log.warn("Alias de certificat vide, utilisation du niveau HIGH par défaut");
            return AssuranceLevel.HIGH;
        }

        try {
            // Matches the alias against each certificate owner with exact, case-sensitive equals
            // and keeps the first hit; a null owner throws inside the stream and lands in the
            // catch, which also gives HIGH.
            Optional<KeyModel> certificate = certificateManager.getCertificates().stream()
                    .filter(cert -> cert.getOwner().equals(alias))
                    .findFirst();

            if (certificate.isPresent()) {
                AssuranceLevel level = certificate.get().getAssuranceLevel();
                log.debug("Niveau d'assurance trouvé pour '{}': {}", alias, level);
                return level;
            } else {
                log.warn("Certificat '{}' non trouvé, utilisation du niveau HIGH par défaut", alias);
                return AssuranceLevel.HIGH;
            }
        } catch (Exception e) {
            // Any failure, including one from getCertificates(), is logged and answered with HIGH,
            // so exceptions never leave this method.
            log.error("Erreur lors de la récupération du niveau d'assurance pour '{}'", alias, e);
            return AssuranceLevel.HIGH;
        }
    }

    /**
     * Vérifie le consentement et retourne la réponse appropriée ou null si autorisé
     */
    public ResponseEntity checkConsent(HttpServletRequest request, String documentName) {
        // This call sits outside the try, so a failure here reaches the caller instead of becoming
        // the 500 response.
        RequestInfoExtractor.RequestInfo requestInfo = RequestInfoExtractor.extract(request);

        try {
            // Vérifier si le consentement est enregistré pour ce domaine
            ConsentService.ConsentDecision decision =
                    consentService.checkConsent(requestInfo.getReferer());

            log.info("Décision de consentement pour {}: {}", requestInfo.getReferer(), decision);

            // When consent is required the dialog decides. Approval records a positive decision
            // with the duration the dialog returned, not the suggested getDurationMinutes, and
            // returns null. Blocking records a negative decision with no duration and returns 403.
            // A null result or any other outcome records nothing and returns 401.
            if (decision != null && decision.isConsentRequired()) {
                // Demander le consentement à l'utilisateur
                ConsentDialog.ConsentResult result =
                        ConsentDialog.showConsentDialog(decision.getDomain(), documentName,
                                decision.getDurationMinutes());

                if (result != null && result.isApproved()) {
                    // Enregistrer la décision de consentement
                    consentService.recordDecision(decision.getDomain(), true, result.getDuration());
                    log.info("Consentement accordé pour {} avec durée de {} minutes",
                            decision.getDomain(), result.getDuration());
                    return null; // null = continuer le traitement
                } else if (result != null && result.isBlocked()) {
                    // Site bloqué par l'utilisateur
                    consentService.recordDecision(decision.getDomain(), false, null);
                    log.info("Site bloqué par l'utilisateur: {}", decision.getDomain());
                    return new ResponseEntity(new ApiResponse(false,
                            "Site bloqué par l'utilisateur", 403, null),
                            HttpStatus.FORBIDDEN);
                } else {
                    // Consentement refusé
                    log.info("Consentement refusé par l'utilisateur pour: {}", decision.getDomain());
                    return new ResponseEntity(new ApiResponse(false,
                            "Consentement requis mais non accordé", 401, null),
                            HttpStatus.UNAUTHORIZED);
                }
            }

            // This point is reached when no prompt was needed; an unapproved decision returns 403
            // with the service's reason, while a null decision falls through to null and
            // processing continues.
            if (decision != null && !decision.isApproved()) {
                // Site bloqué automatiquement
                log.info("Accès refusé pour site bloqué: {}", decision.getDomain());
                return new ResponseEntity(new ApiResponse(false, decision.getReason(), 403, null),
                        HttpStatus.FORBIDDEN);
            }

            return null; // null = continuer le traitement

        } catch (Exception e) {
            // Failures from the service or the dialog become a non-null 500 response instead of
            // propagating, so under the null-means-proceed contract the caller does not go on.
            log.error("Erreur lors de la vérification du consentement", e);
            return new ResponseEntity(new ApiResponse(false, "Erreur de système de consentement", 500, null),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Enregistre une signature dans l'historique
     */
    public void recordSignature(HttpServletRequest request, String documentName,
                                AssuranceLevel assuranceLevel, SignType signType,
                                String certificateThumbprint, String certificateAlias,
                                boolean success) {
        // Failures here are logged at warn level and swallowed, so a failed history write does not
        // change the signing result; referer and client IP come from the same extractor that
        // checkConsent uses.
        try {
            RequestInfoExtractor.RequestInfo requestInfo = RequestInfoExtractor.extract(request);
            consentService.recordSignature(requestInfo.getReferer(), documentName,
                    assuranceLevel, signType, certificateThumbprint,
                    certificateAlias, requestInfo.getClientIp(), success);
            log.debug("Signature enregistrée dans l'historique: {} - {}", documentName, success);
        } catch (Exception e) {
            log.warn("Erreur lors de l'enregistrement de l'historique de signature", e);
        }
    }

    /**
     * Crée un contexte d'authentification basé sur le certificat
     */
    public AuthenticationContext createAuthenticationContext(String certificateAlias) {
        // HIGH maps to "Token PKCS11" and every other level to "Windows Certificate Store";
        // because blank or unknown aliases resolve to HIGH, they are also labelled as PKCS11
        // tokens.
        AssuranceLevel assuranceLevel = getAssuranceLevel(certificateAlias);

        String contextName = "Windows Certificate Store";
        if (assuranceLevel == AssuranceLevel.HIGH) {
            contextName = "Token PKCS11";
        }

        return new AuthenticationContext(contextName, assuranceLevel);
    }

    /**
     * Crée un contexte d'authentification pour les cas où l'alias n'est pas disponible
     */
    public AuthenticationContext createDefaultAuthenticationContext() {
        // Gives the same result as createAuthenticationContext for an alias that resolves to HIGH.
        return new AuthenticationContext("Token PKCS11", AssuranceLevel.HIGH);
    }

    /**
     * Classe utilitaire pour le contexte d'authentification
     */
    public static class AuthenticationContext {
        /**
         * Both fields are set once in the constructor and never changed; toString formats them for
         * log output.
         */
        private final String contextName;
        private final AssuranceLevel assuranceLevel;

        public AuthenticationContext(String contextName, AssuranceLevel assuranceLevel) {
            this.contextName = contextName;
            this.assuranceLevel = assuranceLevel;
        }

        public String getContextName() { return contextName; }
        public AssuranceLevel getAssuranceLevel() { return assuranceLevel; }

        @Override
        public String toString() {
            return String.format("AuthenticationContext{contextName='%s', assuranceLevel=%s}",
                    contextName, assuranceLevel);
        }
    }
}
