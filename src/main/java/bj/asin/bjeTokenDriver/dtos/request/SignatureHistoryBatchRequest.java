/*
 * Carries a batch of signature history records sent from one machine, with Bean Validation
 * constraints checked when the request is validated, and Lombok generating accessors, constructors
 * and builders for both classes.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SignatureHistoryBatchRequest {

    @NotBlank(message = "MachineId est requis")
    private String machineId;

    @Valid
    @NotEmpty(message = "La liste d'historiques ne peut pas être vide")
    private List<SignatureHistoryData> histories;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class SignatureHistoryData {
        @NotNull(message = "ID local est requis")
        private Long localId;

        @NotNull(message = "Date de signature est requise")
        private LocalDateTime signatureDate;

        @NotBlank(message = "Site source est requis")
        private String sourceSite;

        @NotBlank(message = "Noms des documents sont requis")
        private String documentNames;

        /**
         * These unannotated fields are optional and may be null.
         */
        private String assuranceLevel;
        private String signType;
        private String sessionId;
        private String documentHash;
        private String certificateAlias;
        private String userIp;

        @NotNull(message = "Consentement donné est requis")
        private Boolean consentGiven;

        @NotNull(message = "Succès de la signature est requis")
        private Boolean signatureSuccess;

        private String errorMessage;
        private Long fileSizeBytes;
        private String pageUrl;
        private String documentType;

        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;
    }
}
