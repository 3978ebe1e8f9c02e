/*
 * Request body carrying a batch of consent configuration rows from one machine's local database.
 * Bean Validation checks the machine id and list, and @Valid cascades the checks into each
 * ConsentConfigData, so every row needs all four fields.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour recevoir les configurations de consentement depuis la base locale
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConsentConfigBatchRequest {

    @NotBlank(message = "MachineId est requis")
    private String machineId;

    /**
     * NotEmpty rejects both a null list and an empty one.
     */
    @NotEmpty(message = "La liste de configurations ne peut pas être vide")
    @Valid
    private List<ConsentConfigData> configs;

    /**
     * Données d'une configuration de la base locale
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConsentConfigData {

        @NotNull(message = "ID local est requis")
        private Long localId;

        /**
         * Only null is rejected; zero or negative durations pass validation.
         */
        @NotNull(message = "Durée par défaut est requise")
        private Integer defaultConsentDurationMinutes;

        /**
         * LocalDateTime values carry no time zone, so the sender's local clock is taken as is.
         */
        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;

        @NotNull(message = "Date de mise à jour est requise")
        private LocalDateTime updatedAt;
    }

}
