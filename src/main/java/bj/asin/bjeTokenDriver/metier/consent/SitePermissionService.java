package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de gestion des permissions par site web.
 * Contrôle qui peut signer silencieusement, avec confirmation, ou bloqué.
 */
@Service
public class SitePermissionService {

    private static final Logger logger = LoggerFactory.getLogger(SitePermissionService.class);

    private final SitePermissionRepository repository;

    public SitePermissionService(SitePermissionRepository repository) {
        this.repository = repository;
    }

    /**
     * Recherche la permission pour un site donné.
     *
     * @param domain domaine du site
     * @return permission ou null si non trouvée
     */
    public SitePermission findBySite(String domain) {
        // A blank domain returns null here. It is not looked up as "unknown", which is what
        // normalizeSite would map it to.
        if (domain == null || domain.trim().isEmpty()) {
            return null;
        }

        String normalizedDomain = normalizeSite(domain);
        return repository.findByDomain(normalizedDomain).orElse(null);
    }

    /**
     * Approuve un site pour signature silencieuse.
     *
     * @param domain domaine du site
     * @param durationMinutes durée de validité
     * @return permission mise à jour
     */
    @Transactional
    public SitePermission approve(String domain, Integer durationMinutes) {
        String normalizedDomain = normalizeSite(domain);

        // The existing row for the normalized domain is reused when present, so repeated calls
        // update that row instead of adding a second one.
        SitePermission permission = repository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());

        permission.setDomain(normalizedDomain);
        permission.setPermissionType(PermissionType.APPROVED);
        permission.setConsentDurationMinutes(durationMinutes);
        // Consent is recorded at approval time, so the validity window starts now.
        permission.recordConsent();

        SitePermission saved = repository.save(permission);
        logger.info("Permission accordée pour {} avec durée de {} minutes",
                normalizedDomain, durationMinutes);

        return saved;
    }

    /**
     * Bloque complètement un site.
     *
     * @param domain domaine du site
     * @return permission mise à jour
     */
    @Transactional
    public SitePermission block(String domain) {
        String normalizedDomain = normalizeSite(domain);

        SitePermission permission = repository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());

        permission.setDomain(normalizedDomain);
        permission.setPermissionType(PermissionType.BLOCKED);
        // Duration and last consent are cleared so a later switch away from BLOCKED does not
        // inherit an earlier consent.
        permission.setConsentDurationMinutes(null);
        permission.setLastConsentGiven(null);

        SitePermission saved = repository.save(permission);
        logger.info("Site bloqué: {}", normalizedDomain);

        return saved;
    }

    /**
     * Configure un site pour demander confirmation.
     *
     * @param domain domaine du site
     * @param durationMinutes durée de validité après consentement
     * @return permission mise à jour
     */
    @Transactional
    public SitePermission requireConsent(String domain, Integer durationMinutes) {
        String normalizedDomain = normalizeSite(domain);

        SitePermission permission = repository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());

        permission.setDomain(normalizedDomain);
        permission.setPermissionType(PermissionType.ASK_CONSENT);
        permission.setConsentDurationMinutes(durationMinutes);
        // The last consent is cleared so the next signature from this site must ask again, even if
        // it was approved before.
        permission.setLastConsentGiven(null);

        SitePermission saved = repository.save(permission);
        logger.info("Consentement configuré pour {} avec durée de {} minutes",
                normalizedDomain, durationMinutes);

        return saved;
    }

    /**
     * Met à jour l'horodatage du dernier consentement.
     *
     * @param domain domaine du site
     */
    @Transactional
    public void refreshConsent(String domain) {
        String normalizedDomain = normalizeSite(domain);

        // This only updates a site that already has a row. An unknown domain is left without one.
        repository.findByDomain(normalizedDomain).ifPresent(permission -> {
            permission.recordConsent();
            repository.save(permission);
            logger.debug("Consentement mis à jour pour: {}", normalizedDomain);
        });
    }

    /**
     * Supprime une permission.
     *
     * @param domain domaine du site
     */
    @Transactional
    public void remove(String domain) {
        String normalizedDomain = normalizeSite(domain);

        // The existence check makes removing an unknown domain a silent no-op.
        if (repository.existsByDomain(normalizedDomain)) {
            repository.deleteByDomain(normalizedDomain);
            logger.info("Permission supprimée pour: {}", normalizedDomain);
        }
    }

    /**
     * Récupère les sites approuvés.
     *
     * @return liste des sites avec permission accordée
     */
    public List<SitePermission> findAllApproved() {
        return repository.findApproved();
    }

    /**
     * Récupère les sites bloqués.
     *
     * @return liste des sites bloqués
     */
    public List<SitePermission> findAllBlocked() {
        return repository.findBlocked();
    }

    /**
     * Récupère les sites nécessitant un consentement.
     *
     * @return liste des sites à confirmer
     */
    public List<SitePermission> findAllAskConsent() {
        return repository.findAskConsent();
    }

    /**
     * Récupère toutes les permissions triées par domaine.
     *
     * @return liste triée
     */
    public List<SitePermission> findAllSorted() {
        // Domains are compared ignoring case. All rows are loaded and sorted in memory.
        return repository.findAll().stream()
                .sorted((a, b) -> a.getDomain().compareToIgnoreCase(b.getDomain()))
                .collect(Collectors.toList());
    }

    /**
     * Recherche des sites par nom partiel.
     *
     * @param search terme de recherche
     * @return liste des correspondances
     */
    public List<SitePermission> searchBySite(String search) {
        if (search == null || search.trim().isEmpty()) {
            return findAllSorted();
        }

        // Substring match on the lowercased domain. For example, "EXAM" matches "example.com". A
        // blank term returns every permission sorted.
        String searchLower = search.toLowerCase().trim();
        return repository.findAll().stream()
                .filter(p -> p.getDomain().toLowerCase().contains(searchLower))
                .sorted((a, b) -> a.getDomain().compareToIgnoreCase(b.getDomain()))
                .collect(Collectors.toList());
    }

    /**
     * Statistiques sur les permissions.
     *
     * @return statistiques complètes
     */
    public PermissionStatistics getStatistics() {
        List<Object[]> counts = repository.countByPermissionType();

        PermissionStatistics stats = new PermissionStatistics();

        // Each row is expected as [PermissionType, count Long]. A type with no row keeps its count
        // at 0.
        for (Object[] row : counts) {
            PermissionType type = (PermissionType) row[0];
            Long count = (Long) row[1];

            switch (type) {
                case APPROVED:
                    stats.approved = count.intValue();
                    break;
                case BLOCKED:
                    stats.blocked = count.intValue();
                    break;
                case ASK_CONSENT:
                    stats.consentRequired = count.intValue();
                    break;
            }
        }

        // The total is the sum of the three types, not a separate count query.
        stats.total = stats.approved + stats.blocked + stats.consentRequired;
        return stats;
    }

    /**
     * Statistiques sur les permissions.
     */
    public static class PermissionStatistics {
        public int total = 0;
        public int approved = 0;
        public int blocked = 0;
        public int consentRequired = 0;

        @Override
        public String toString() {
            return String.format("PermissionStatistics{total=%d, approved=%d, blocked=%d, consentRequired=%d}",
                    total, approved, blocked, consentRequired);
        }
    }

    /**
     * Nettoie les permissions expirées.
     *
     * @param defaultDurationMinutes durée par défaut
     * @return nombre de permissions nettoyées
     */
    @Transactional
    public int cleanupExpired(Integer defaultDurationMinutes) {
        List<SitePermission> all = repository.findAll();
        int cleaned = 0;

        for (SitePermission permission : all) {
            // Only APPROVED entries are examined. BLOCKED and ASK_CONSENT rows are never changed
            // here.
            if (permission.getPermissionType() == PermissionType.APPROVED) {
                // Vérifier si le consentement est toujours actif
                if (!permission.isConsentActive(defaultDurationMinutes)) {
                    // Réinitialiser l'horodatage comme si c'était ASK_CONSENT
                    if (permission.getConsentDurationMinutes() != null &&
                            permission.getConsentDurationMinutes() > 0) {
                        permission.setLastConsentGiven(null);
                        // A demoted site goes back to ASK_CONSENT with no last consent, so it must
                        // be confirmed again.
                        permission.setPermissionType(PermissionType.ASK_CONSENT);
                        repository.save(permission);
                        cleaned++;
                        logger.debug("Permission expirée nettoyée pour: {}", permission.getDomain());
                    }
                }
            }
        }

        logger.info("Nettoyage terminé: {} permissions expirées réinitialisées", cleaned);
        return cleaned;
    }

    // Utilitaires

    String normalizeSite(String domain) {
        // A null or blank domain maps to the shared key "unknown", so approve, block and the
        // others then act on that single entry.
        if (domain == null || domain.trim().isEmpty()) {
            return "unknown";
        }

        return domain.trim().toLowerCase()
                .replaceAll("^https?://", "")
                .replaceAll("^www\\.", "")
                .replaceAll("/.*$", "")
                .trim();
    }
}
