/*
 * Spring Data JPA queries over the signature history. It offers derived finders by source site,
 * assurance level and sign type, date-ordered listings, grouped counts for statistics, a
 * case-insensitive search in document names, a bulk delete of old entries, and the NEW/FAILED
 * synchronization backlog. The derived finders get their queries from their method names, and the
 * other methods from the JPQL written above them.
 */
package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SignatureHistoryRepository extends JpaRepository<SignatureHistory, Long>
{
    Page<SignatureHistory> findPageBySourceSite(String sourceSite, Pageable pageable);

    List<SignatureHistory> findByAssuranceLevel(AssuranceLevel assuranceLevel);

    List<SignatureHistory> findBySignType(SignType signType);

    List<SignatureHistory> findBySourceSite(String sourceSite);

    /**
     * BETWEEN includes both bounds, so an entry dated exactly at endDate is returned; results come
     * newest first.
     */
    @Query("SELECT s FROM SignatureHistory s WHERE s.signatureDate BETWEEN :startDate AND :endDate ORDER BY s.signatureDate DESC")
    List<SignatureHistory> findBetweenDates(@Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);

    @Query("SELECT s FROM SignatureHistory s ORDER BY s.signatureDate DESC")
    Page<SignatureHistory> findPage(Pageable pageable);
    /**
     * Returns only successful signatures, newest first, with no size limit.
     */
    @Query("SELECT s FROM SignatureHistory s WHERE s.signatureSuccess = true ORDER BY s.signatureDate DESC")
    List<SignatureHistory> findRecent();

    @Query("SELECT s FROM SignatureHistory s ORDER BY s.signatureDate DESC")
    List<SignatureHistory> findAllDescending();

    @Query("SELECT s FROM SignatureHistory s ORDER BY s.signatureDate DESC")
    List<SignatureHistory> findAllNewestFirst();

    /**
     * Each row is [sourceSite, count], busiest site first, and callers must cast both elements.
     */
    @Query("SELECT s.sourceSite, COUNT(s) FROM SignatureHistory s GROUP BY s.sourceSite ORDER BY COUNT(s) DESC")
    List<Object[]> countBySourceSite();

    /**
     * Each row is [assuranceLevel, count], in no set order.
     */
    @Query("SELECT s.assuranceLevel, COUNT(s) FROM SignatureHistory s GROUP BY s.assuranceLevel")
    List<Object[]> countByAssuranceLevel();

    /**
     * The lower bound is inclusive, so an entry dated exactly at since is counted.
     */
    @Query("SELECT COUNT(s) FROM SignatureHistory s WHERE s.signatureDate >= :since")
    Long countSince(@Param("since") LocalDateTime since);

    /**
     * Oldest first, the reverse of findAllDescending.
     */
    @Query("SELECT s FROM SignatureHistory s ORDER BY s.signatureDate")
    List<SignatureHistory> findAllByDate();

    /**
     * Case-insensitive substring match on the stored document names, newest first.
     */
    @Query("SELECT s FROM SignatureHistory s WHERE LOWER(s.documentNames) LIKE LOWER(CONCAT('%', :search, '%')) ORDER BY s.signatureDate DESC")
    List<SignatureHistory> searchByDocumentNames(@Param("search") String search);

    /**
     * A bulk JPQL delete runs as one statement without loading entities, and it needs an active
     * transaction from the caller.
     */
    @Modifying
    @Query("DELETE FROM SignatureHistory s WHERE s.signatureDate < :date")
    void deleteBefore(@Param("date") LocalDateTime date);

    @Query("SELECT s FROM SignatureHistory s WHERE s.synchronizationStatus IN :statuses")
    List<SignatureHistory> findByStatusIn(@Param("statuses") List<SynchronizationStatus> statuses);

    default List<SignatureHistory> findPendingOrFailed()
    {
        return findByStatusIn(Arrays.asList(SynchronizationStatus.NEW, SynchronizationStatus.FAILED));
    }
}
