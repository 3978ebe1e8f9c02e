/*
 * Once the Spring application is ready, makes sure four tables have a synchronization_status
 * column, then marks every row whose status is still NULL as 'NEW'. migrateData calls
 * addSynchronizationColumns first, which runs ensureColumn for each table, and only then issues
 * the UPDATE statements, because an UPDATE on a column that does not exist would fail. Both stages
 * log their failures instead of throwing, so startup goes on even when the schema or the data
 * cannot be changed. Running it again does no harm: columns that already exist are skipped, and
 * only rows still NULL are touched.
 */
package bj.asin.bjeTokenDriver.services;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de migration automatique des données existantes
 * Met à jour les colonnes de synchronisation des tables existantes
 */
@Service
@RequiredArgsConstructor
public class DataMigrationService {

    private static final Logger logger = LoggerFactory.getLogger(DataMigrationService.class);

    private final JdbcTemplate jdbcTemplate;

    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void migrateData() {
        logger.info("Vérification et migration des données existantes...");

        // Création des colonnes si nécessaire
        addSynchronizationColumns();

        // All four updates share one try block. A failure on one table, for example one whose
        // column ensureColumn could not add, skips every table after it.
        try {
            // Migration pour ConsentConfig
            int consentUpdated = jdbcTemplate.update(
                "UPDATE consent_config SET synchronization_status = 'NEW' " +
                "WHERE synchronization_status IS NULL"
            );

            if (consentUpdated > 0) {
                logger.info("✅ {} lignes migrées dans consent_config", consentUpdated);
            }

            // Migration pour SignatureHistory
            int signatureUpdated = jdbcTemplate.update(
                "UPDATE signature_history SET synchronization_status = 'NEW' " +
                "WHERE synchronization_status IS NULL"
            );

            if (signatureUpdated > 0) {
                logger.info("✅ {} lignes migrées dans signature_history", signatureUpdated);
            }

            // Migration pour SitePermissions
            int permissionsUpdated = jdbcTemplate.update(
                "UPDATE site_permissions SET synchronization_status = 'NEW' " +
                "WHERE synchronization_status IS NULL"
            );

            if (permissionsUpdated > 0) {
                logger.info("✅ {} lignes migrées dans site_permissions", permissionsUpdated);
            }

            // Migration pour bjetoken_sign_log
            int signLogUpdated = jdbcTemplate.update(
                "UPDATE bjetoken_sign_log SET synchronization_status = 'NEW' " +
                "WHERE synchronization_status IS NULL"
            );

            if (signLogUpdated > 0) {
                logger.info("✅ {} lignes migrées dans bjetoken_sign_log", signLogUpdated);
            }

            // Worked example: 3 rows updated in consent_config, 0 in signature_history, 2 in
            // site_permissions and 0 in bjetoken_sign_log give a total of 5 and the info message.
            // A total of 0 writes only the debug line.
            int total = consentUpdated + signatureUpdated + permissionsUpdated + signLogUpdated;
            if (total > 0) {
                logger.info("Migration terminée: {} lignes mises à jour au total", total);
            } else {
                logger.debug("Aucune donnée à migrer (toutes les colonnes synchronization_status sont déjà définies)");
            }

        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the method returns normally.
            logger.error("Erreur lors de la migration des données: {}", e.getMessage());
            // L'exception n'est pas relancée
        }
    }

    /**
     * Ajoute les colonnes synchronization_status aux tables si elles n'existent pas
     */
    private void addSynchronizationColumns() {
        // The definition includes DEFAULT 'NEW', so rows inserted after the column exists get
        // 'NEW' without an explicit value. The UPDATEs in migrateData then handle any rows still
        // left NULL.
        ensureColumn("consent_config", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        ensureColumn("signature_history", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        ensureColumn("site_permissions", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        ensureColumn("bjetoken_sign_log", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
    }

    /**
     * Ajoute une colonne à une table si elle n'existe pas déjà
     */
    private void ensureColumn(String tableName, String columnName, String columnDefinition) {
        try {
            // Vérifier si la colonne existe déjà
            String countSql = String.format(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_NAME = '%s' AND COLUMN_NAME = '%s'",
                tableName.toUpperCase(),
                columnName.toUpperCase()
            );

            // Table and column names are upper-cased before the lookup, to match catalogs that
            // store unquoted identifiers in upper case.
            Integer count = jdbcTemplate.queryForObject(countSql, Integer.class);

            // A null result is treated like 0, so the column is added. A count above zero, such as
            // 1, means the column exists and only a debug line is written.
            if (count == null || count == 0) {
                // La colonne n'existe pas, on l'ajoute
                String alterSql = String.format(
                    "ALTER TABLE %s ADD COLUMN %s %s",
                    tableName, columnName, columnDefinition
                );

                // The arguments are pasted into the DDL text as given. With the values from
                // addSynchronizationColumns this becomes ALTER TABLE consent_config ADD COLUMN
                // synchronization_status VARCHAR(20) DEFAULT 'NEW'.
                jdbcTemplate.execute(alterSql);
                logger.info("✅ Colonne '{}' ajoutée à la table '{}'", columnName, tableName);
            } else {
                logger.debug("Colonne '{}' existe déjà dans la table '{}'", columnName, tableName);
            }

        } catch (Exception e) {
            // On log l'erreur sans la relancer
            logger.warn("Impossible d'ajouter la colonne '{}' à la table '{}': {}",
                columnName, tableName, e.getMessage());
        }
    }
}
