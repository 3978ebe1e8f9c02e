package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsentConfigRepository extends JpaRepository
{
    // Récupère la configuration la plus récente
    @Query("SELECT c FROM ConsentConfig c ORDER BY c.updatedAt DESC")
    Optional findLatest();

    // Vérifie si une configuration existe
    @Query("SELECT COUNT(c) > 0 FROM ConsentConfig c")
    boolean existsAny();

    List findByStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Returns every entry whose status is NEW or FAILED, in no set order and with no limit on the
     * count.
     */
    default List findPendingOrFailed()
    {
        return findByStatusIn(Arrays.asList(SynchronizationStatus.NEW, SynchronizationStatus.FAILED));
    }
}
