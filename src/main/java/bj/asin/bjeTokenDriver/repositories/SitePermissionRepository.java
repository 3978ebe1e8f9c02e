package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The permission type queries compare against APPROVED, BLOCKED and ASK_CONSENT as literal names,
 * so renaming a PermissionType constant breaks them without a compile error.
 */
@Repository
public interface SitePermissionRepository extends JpaRepository<SitePermission, Long>
{
    // Récupère une permission par domaine
    Optional<SitePermission> findByDomain(String domain);

    // Récupère par type de permission
    List<SitePermission> findByPermissionType(PermissionType permissionType);

    // Récupère toutes les permissions APPROVED
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'APPROVED' ORDER BY s.domain")
    List<SitePermission> findApproved();

    // Récupère toutes les permissions BLOCKED
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'BLOCKED' ORDER BY s.domain")
    List<SitePermission> findBlocked();

    // Récupère toutes les permissions ASK_CONSENT
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'ASK_CONSENT' ORDER BY s.domain")
    List<SitePermission> findAskConsent();

    // Vérifie si un domaine existe
    boolean existsByDomain(String domain);

    // Supprime par domaine
    void deleteByDomain(String domain);

    // Récupère les permissions avec une durée de consentement spécifique
    @Query("SELECT s FROM SitePermission s WHERE s.consentDurationMinutes = :duration")
    List<SitePermission> findByConsentDuration(@Param("duration") Integer duration);

    // Statistiques par type
    @Query("SELECT s.permissionType, COUNT(s) FROM SitePermission s GROUP BY s.permissionType")
    List<Object[]> countByPermissionType();

    @Query("SELECT s FROM SitePermission s WHERE s.synchronizationStatus IN :statuses")
    List<SitePermission> findByStatusIn(@Param("statuses") List<SynchronizationStatus> statuses);

    /**
     * Returns entries whose synchronization status is NEW or FAILED, in no set order.
     */
    default List<SitePermission> findPendingOrFailed()
    {
        return findByStatusIn(Arrays.asList(SynchronizationStatus.NEW, SynchronizationStatus.FAILED));
    }
}
