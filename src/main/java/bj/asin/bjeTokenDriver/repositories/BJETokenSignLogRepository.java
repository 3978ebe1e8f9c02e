package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BJETokenSignLogRepository extends JpaRepository
{
    // Recherches de base
    Page findPageByStatus(SynchronizationStatus status, Pageable pageable);

    List findByStatus(SynchronizationStatus status);

    List findByStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Returns entries in NEW or FAILED status, oldest first; the Pageable sets how many are taken
     * per call.
     */
    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus IN ('NEW', 'FAILED') ORDER BY s.createdAt ASC")
    List findPendingOrFailed(Pageable pageable);

    long countByStatus(SynchronizationStatus status);
}
