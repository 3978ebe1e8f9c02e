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
 * Représente un lot de permissions de site envoyé par une machine cliente.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SitePermissionBatchRequest {
    
    /**
     * Identifiant de la machine cliente
     */
    @NotBlank(message = "MachineId est requis")
    private String machineId;

    /**
     * Liste des permissions de site
     * Ne peut pas être vide
     */
    @Valid
    @NotEmpty(message = "La liste de permissions ne peut pas être vide")
    private List<SitePermissionData> permissions;

    /**
     * Représente une permission de site avec ses détails de consentement.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SitePermissionData {

        /**
         * ID local de la permission
         */
        @NotNull(message = "ID local est requis")
        private Long localId;

        /**
         * Domaine du site
         */
        @NotBlank(message = "Domaine est requis")
        private String domain;

        /**
         * Type de permission
         */
        @NotBlank(message = "Type de permission est requis")
        private String permissionType;

        /**
         * Durée du consentement en minutes
         */
        private Integer consentDurationMinutes;

        /**
         * Date du dernier consentement donné
         */
        private LocalDateTime lastConsentGiven;

        /**
         * Date de création de la permission
         */
        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;

        /**
         * Date de dernière mise à jour de la permission
         */
        @NotNull(message = "Date de mise à jour est requise")
        private LocalDateTime updatedAt;
    }
}
