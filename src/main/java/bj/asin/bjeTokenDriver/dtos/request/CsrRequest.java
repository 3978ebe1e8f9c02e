package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour la réception du CSR
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CsrRequest {

    /**
     * MachineID de la machine cliente
     */
    @NotBlank(message = "MachineID est requis")
    @Size(min = 64, max = 64, message = "MachineID doit faire 64 caractères")
    private String machineId;

    /**
     * CSR au format PEM
     */
    @NotBlank(message = "CSR est requis")
    private String csrPem;

    /**
     * Type de stockage de la clé
     */
    @NotNull(message = "Type de stockage est requis")
    private StorageType storageType;

    /**
     * Hostname de la machine (optionnel)
     */
    @Size(max = 100)
    private String hostname;

    /**
     * Système d'exploitation (optionnel)
     */
    @Size(max = 50)
    private String osName;

    /**
     * Version de l'OS (optionnel)
     */
    @Size(max = 20)
    private String osVersion;
}
