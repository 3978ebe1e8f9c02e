/*
 * Spring Data JPA access to consent configuration records, with lookups for the newest
 * configuration, for whether any record exists, and for records still awaiting synchronization.
 */
package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsentConfigRepository extends JpaRepository<ConsentConfig, Long>
{
    // Récupère la configuration la plus récente
    @Query("SELECT c FROM ConsentConfig c ORDER BY c.updatedAt DESC")
    List<ConsentConfig> findLatest();

    // Vérifie si une configuration existe
    @Query("SELECT COUNT(c) > 0 FROM ConsentConfig c")
    boolean existsAny();

    /**
     * No ORDER BY, so the result order is left to the database.
     */
    @Query("SELECT c FROM ConsentConfig c WHERE c.synchronizationStatus IN :statuses")
    List<ConsentConfig> findByStatusIn(@Param("statuses") List<SynchronizationStatus> statuses);

    /**
     * Pending means NEW or FAILED, the same pair the other repositories use, so records in any
     * other status are skipped.
     */
    default List<ConsentConfig> findPendingOrFailed()
    {
        return findByStatusIn(Arrays.asList(SynchronizationStatus.NEW, SynchronizationStatus.FAILED));
    }
}
