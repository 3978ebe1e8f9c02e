/*
 * Request body holding a batch of locally recorded events for one machine. The machine id must be
 * exactly 64 characters and the list must not be empty. @Valid cascades validation into each
 * EventData.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour recevoir un batch d'événements
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EventBatchRequest {

    /**
     * The equal min and max reject any other length: a 63-character id fails even though it is not
     * blank.
     */
    @NotBlank(message = "MachineID est requis")
    @Size(min = 64, max = 64, message = "MachineID doit faire 64 caractères")
    private String machineId;

    @NotEmpty(message = "La liste d'événements ne peut pas être vide")
    @Valid
    private List<EventData> events;

    /**
     * Données d'un événement de la base locale
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class EventData {

        /**
         * clientId only has to be present; no range is checked.
         */
        @NotNull(message = "ClientId est requis")
        private Long clientId;

        @NotBlank(message = "Type d'événement est requis")
        @Size(max = 50)
        private String eventType;

        /**
         * Any non-blank string passes; its format is not checked.
         */
        @NotBlank(message = "Données de l'événement sont requises")
        private String eventData;

        /**
         * The timestamp is kept as text, so only blankness is checked, not whether it parses as a
         * date.
         */
        @NotBlank(message = "Timestamp de l'événement est requis")
        private String eventTimestamp;
    }
}
