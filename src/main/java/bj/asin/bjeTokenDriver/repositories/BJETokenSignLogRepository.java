/*
 * Spring Data JPA queries over signature log entries, filtered by synchronization status. They
 * give paged or full lists for one status, a list for a set of statuses, a count, and a batch of
 * entries still awaiting synchronization.
 */
package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BJETokenSignLogRepository extends JpaRepository<BJETokenSignLog, Long>
{
    // Recherches de base
    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus = :status")
    Page<BJETokenSignLog> findPageByStatus(@Param("status") SynchronizationStatus status, Pageable pageable);

    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus = :status")
    List<BJETokenSignLog> findByStatus(@Param("status") SynchronizationStatus status);

    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus IN :statuses")
    List<BJETokenSignLog> findByStatusIn(@Param("statuses") List<SynchronizationStatus> statuses);

    /**
     * Returns NEW or FAILED entries, oldest first, and the Pageable sets the batch size:
     * PageRequest.of(0, 50) yields at most the 50 oldest.
     */
    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus IN ('NEW', 'FAILED') ORDER BY s.createdAt ASC")
    List<BJETokenSignLog> findPendingOrFailed(Pageable pageable);

    /**
     * Counts the entries in one status without loading them.
     */
    @Query("SELECT COUNT(s) FROM BJETokenSignLog s WHERE s.synchronizationStatus = :status")
    long countByStatus(@Param("status") SynchronizationStatus status);
}
