package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de gestion de l'historique des signatures.
 * Enregistre et consulte les opérations de signature.
 */
@Service
public class SignatureHistoryService {

    private static final Logger logger = LoggerFactory.getLogger(SignatureHistoryService.class);

    private final SignatureHistoryRepository repository;

    public SignatureHistoryService(SignatureHistoryRepository repository) {
        this.repository = repository;
    }

    /**
     * Enregistre une nouvelle signature dans l'historique.
     *
     * @param history l'enregistrement à persister
     * @return l'enregistrement sauvegardé
     */
    @Transactional
    public SignatureHistory record(SignatureHistory history) {
        // A null record is rejected outright, but blank source site and document names are
        // replaced with placeholders, so a saved row never has them null or blank.
        if (history == null) {
            throw new IllegalArgumentException("L'enregistrement de signature ne peut pas être null");
        }

        // Valider les champs obligatoires
        if (history.getSourceSite() == null || history.getSourceSite().trim().isEmpty()) {
            history.setSourceSite("unknown");
        }

        if (history.getDocumentNames() == null || history.getDocumentNames().trim().isEmpty()) {
            history.setDocumentNames("Document sans nom");
        }

        // The success flag is unboxed for the log line, so a record reaching this point with a
        // null signatureSuccess throws after the save has been issued.
        SignatureHistory saved = repository.save(history);
        logger.info("Signature enregistrée: {} depuis {} - {}",
                saved.getDocumentNames(),
                saved.getSourceSite(),
                saved.getSignatureSuccess() ? "Succès" : "Échec");

        return saved;
    }

    /**
     * Consulte l'historique récent avec pagination.
     *
     * @param page numéro de page (0-based)
     * @param size taille de page
     * @return page d'historique
     */
    public Page<SignatureHistory> findRecentPage(int page, int size) {
        // Sorted newest first on signatureDate. Page numbers start at 0.
        PageRequest pageRequest = PageRequest.of(page, size, Sort.by("signatureDate").descending());
        return repository.findPage(pageRequest);
    }

    /**
     * Consulte l'historique récent sans pagination.
     *
     * @param limit nombre maximal d'éléments
     * @return liste récente
     */
    public List<SignatureHistory> findRecent(int limit) {
        // Always reads the first page, so at most limit rows are returned.
        PageRequest pageRequest = PageRequest.of(0, limit);
        return repository.findPage(pageRequest).getContent();
    }

    /**
     * Recherche par site source avec pagination.
     *
     * @param sourceSite domaine du site
     * @param page numéro de page
     * @param size taille de page
     * @return page de résultats
     */
    public Page<SignatureHistory> findPageBySite(String sourceSite, int page, int size) {
        PageRequest pageRequest = PageRequest.of(page, size);
        return repository.findPageBySourceSite(sourceSite, pageRequest);
    }

    /**
     * Recherche par nom de document.
     *
     * @param search terme de recherche
     * @return liste des correspondances
     */
    public List<SignatureHistory> searchBySite(String search) {
        // A null or blank term does not search. It falls back to the 50 most recent rows.
        if (search == null || search.trim().isEmpty()) {
            return findRecent(50);
        }
        // The term is trimmed before matching, and the match is on document names.
        return repository.searchByDocumentNames(search.trim());
    }

    /**
     * Recherche par période.
     *
     * @param start date de début
     * @param end date de fin
     * @return liste dans la période
     */
    public List<SignatureHistory> findBetween(LocalDateTime start, LocalDateTime end) {
        // Either bound may be null. A missing start becomes one month before now and a missing end
        // becomes now. With both null at 2 p.m. on the 15th, the range runs from 2 p.m. on the
        // 15th of the previous month to now.
        if (start == null) {
            start = LocalDateTime.now().minusMonths(1);
        }
        if (end == null) {
            end = LocalDateTime.now();
        }
        return repository.findBetweenDates(start, end);
    }

    /**
     * Recherche par niveau d'assurance.
     *
     * @param level niveau d'assurance
     * @return liste des signatures de ce niveau
     */
    public List<SignatureHistory> findByAssuranceLevel(AssuranceLevel level) {
        return repository.findByAssuranceLevel(level);
    }

    /**
     * Recherche par type de signature.
     *
     * @param type type de signature
     * @return liste des signatures de ce type
     */
    public List<SignatureHistory> findBySignType(SignType type) {
        return repository.findBySignType(type);
    }

    /**
     * Récupère les signatures.
     *
     * @return liste des signatures
     */
    public List<SignatureHistory> findAll() {
        return repository.findRecent();
    }

    /**
     * Récupère les signatures triées par ordre décroissant.
     *
     * @return liste triée
     */
    public List<SignatureHistory> findAllSorted() {
        return repository.findAllDescending();
    }

    /**
     * Obtient des statistiques sur l'historique.
     *
     * @return statistiques complètes
     */
    public HistoryStatistics getStatistics() {
        HistoryStatistics stats = new HistoryStatistics();

        // Compteurs généraux
        stats.total = repository.count();
        stats.success = repository.findRecent().size();
        // Failures are not counted directly. They are derived as total minus success, e.g. 120
        // total and 100 success give 20 failed.
        stats.failed = stats.total - stats.success;

        // Dernières 24h
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
        // This is a rolling 24-hour window from the current instant, not the calendar day.
        stats.last24h = repository.countSince(yesterday);

        // Top sites
        List<Object[]> siteStats = repository.countBySourceSite();
        // Each row is expected as [site String, count Long], one row per site. The first ten rows
        // are kept in query order (busiest first) by the LinkedHashMap.
        stats.topSites = siteStats.stream()
                .limit(10)
                .collect(Collectors.toMap(
                        obj -> (String) obj[0],
                        obj -> ((Long) obj[1]).intValue(),
                        (first, second) -> first,
                        LinkedHashMap::new
                ));

        // Statistiques par niveau d'assurance
        List<Object[]> assuranceStats = repository.countByAssuranceLevel();
        // Each row is expected as [AssuranceLevel, count Long], one row per level: Collectors.toMap
        // throws IllegalStateException if two rows share a level.
        stats.assuranceCounts = assuranceStats.stream()
                .collect(Collectors.toMap(
                        obj -> (AssuranceLevel) obj[0],
                        obj -> ((Long) obj[1]).intValue()
                ));

        return stats;
    }

    /**
     * Exporte l'historique au format CSV.
     *
     * @param start date de début
     * @param end date de fin
     * @return contenu CSV
     */
    public String exportCsv(LocalDateTime start, LocalDateTime end) {
        List<SignatureHistory> data = findBetween(start, end);

        StringBuilder csv = new StringBuilder();
        // Header column order must match the append order below.
        csv.append("Date,Site Source,Documents,Niveau Assurance,Type Signature,")
                .append("Certificat,IP Utilisateur,Consentement,Succès,Erreur\n");

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Text fields are wrapped in double quotes with inner quotes doubled. The two booleans are
        // written unquoted, and null becomes false. A null enum becomes an empty quoted field.
        for (SignatureHistory record : data) {
            csv.append('"').append(record.getSignatureDate().format(formatter)).append("\",")
                    .append('"').append(escapeCsv(record.getSourceSite())).append("\",")
                    .append('"').append(escapeCsv(record.getDocumentNames())).append("\",")
                    .append('"').append(record.getAssuranceLevel() != null ? record.getAssuranceLevel().name() : "").append("\",")
                    .append('"').append(record.getSignType() != null ? record.getSignType().name() : "").append("\",")
                    .append('"').append(escapeCsv(record.getCertificateAlias())).append("\",")
                    .append('"').append(escapeCsv(record.getUserIp())).append("\",")
                    .append(record.getConsentGiven() != null ? record.getConsentGiven() : false).append(",")
                    .append(record.getSignatureSuccess() != null ? record.getSignatureSuccess() : false).append(",")
                    .append('"').append(escapeCsv(record.getErrorMessage())).append("\"\n");
        }

        return csv.toString();
    }

    /**
     * Nettoie l'historique plus ancien qu'un certain nombre de jours.
     *
     * @param days nombre de jours à conserver
     * @return nombre d'enregistrements supprimés
     */
    @Transactional
    public int purgeOlderThan(int days) {
        // Zero or negative retention would put the cutoff at or after now and delete everything,
        // so it is refused.
        if (days <= 0) {
            throw new IllegalArgumentException("La durée de conservation doit être positive");
        }

        // For example, days = 30 deletes every row dated before this moment minus 30 days.
        LocalDateTime cutoff = LocalDateTime.now().minusDays(days);
        long before = repository.count();
        repository.deleteBefore(cutoff);
        long after = repository.count();

        // The deleted count is taken from the difference between the counts before and after the
        // delete. It is not returned by deleteBefore.
        int deleted = (int) (before - after);
        logger.info("Nettoyage de l'historique: {} enregistrements supprimés (plus anciens que {} jours)",
                deleted, days);

        return deleted;
    }

    /**
     * Marque une signature comme échouée.
     *
     * @param signatureId ID de la signature
     * @param errorMessage message d'erreur
     */
    @Transactional
    public void markFailed(Long signatureId, String errorMessage) {
        var signature = repository.findById(signatureId);
        // An unknown id is ignored silently. No exception is thrown and nothing is logged.
        if (signature.isPresent()) {
            SignatureHistory history = signature.get();
            history.fail(errorMessage);
            repository.save(history);
            logger.info("Signature {} marquée comme échouée: {}", signatureId, errorMessage);
        }
    }

    /**
     * Génère un résumé textuel de l'activité.
     *
     * @return résumé formaté
     */
    public String buildSummary() {
        HistoryStatistics stats = getStatistics();

        StringBuilder summary = new StringBuilder();
        summary.append("=== Résumé de l'activité ===\n");
        summary.append(String.format("Total signatures: %d\n", stats.total));
        summary.append(String.format("Succès: %d (%.1f%%)\n",
                stats.success,
                stats.total > 0 ? (stats.success * 100.0 / stats.total) : 0));
        summary.append(String.format("Échecs: %d\n", stats.failed));
        summary.append(String.format("Dernières 24h: %d\n", stats.last24h));

        if (!stats.topSites.isEmpty()) {
            summary.append("\nTop 5 sites:\n");
            // Shows the first five entries of topSites in that map's iteration order.
            stats.topSites.entrySet().stream()
                    .limit(5)
                    .forEach(entry -> summary.append(String.format("  %s: %d\n",
                            entry.getKey(), entry.getValue())));
        }

        return summary.toString();
    }

    // Utilitaires

    private String escapeCsv(String value) {
        // Null becomes an empty field. Quotes are doubled, so a"b becomes a""b. The caller
        // supplies the surrounding quotes.
        if (value == null) return "";
        return value.replace("\"", "\"\""); // Échapper les guillemets
    }

    /**
     * DTO pour les statistiques de l'historique.
     */
    public static class HistoryStatistics {
        public long total = 0;
        public long success = 0;
        public long failed = 0;
        public long last24h = 0;
        public Map<String, Integer> topSites;
        public Map<AssuranceLevel, Integer> assuranceCounts;

        @Override
        public String toString() {
            // The two maps are left out of the text form.
            return String.format("HistoryStatistics{total=%d, success=%d, failed=%d, last24h=%d}",
                    total, success, failed, last24h);
        }
    }

}
