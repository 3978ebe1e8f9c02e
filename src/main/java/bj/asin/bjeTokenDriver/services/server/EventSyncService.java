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
   * Envoie au serveur un lot d'événements en attente de synchronisation.
   *
   * @return nombre d'événements traités par le serveur
   */
  int syncEvents();

  /**
   * Retourne le nombre d'événements en attente de synchronisation.
   *
   * @return nombre d'événements en attente
   */
  long getPendingEventCount();
}
