package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RegistrationRequest {
    /**
     * No validation annotations here; any field, including storageType, may arrive null or blank.
     */
    private String machineId;
    private StorageType storageType;
    private String hostname;
    private String osName;
    private String osVersion;

    public static RegistrationRequest$RegistrationRequestBuilder builder() {
        return new RegistrationRequest$RegistrationRequestBuilder();
    }

}
