package bj.asin.bjeTokenDriver.dtos.response;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Confirmation de réception et traitement du batch d'événements.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventAckResponse {

    /**
     * Identifiant unique de l'ingestion
     */
    private String ingestionId;

    /**
     * Horodatage de réception du serveur
     */
    private LocalDateTime serverTimestamp;

    /**
     * Nombre d'événements reçus
     */
    private Integer eventsReceived;

    /**
     * Nombre d'événements traités avec succès
     */
    private Integer eventsProcessed;

    /**
     * Erreurs rencontrées
     */
    private List<String> errors;
}
