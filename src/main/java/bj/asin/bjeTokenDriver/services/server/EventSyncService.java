package bj.asin.bjeTokenDriver.services.server;

/**
 * Service de synchronisation des événements avec le serveur.
 */
public interface EventSyncService {

  /**
   * Synchronise les événements avec le serveur.
   */
  void sync();

  /**
   * Retourne le nombre d'événements en attente de synchronisation.
   *
   * @return nombre d'événements en attente
   */
  int getPendingEventCount();

  /**
   * Retourne la date de dernière synchronisation.
   *
   * @return date de dernière synchronisation
   */
  long getLastSyncTime();
}
