package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;

/**
 * Each setter overwrites the previous value, so calling one twice keeps the last.
 */
public class RegistrationRequest$RegistrationRequestBuilder {
    private String machineId;
    private StorageType storageType;
    private String hostname;
    private String osName;
    private String osVersion;

    RegistrationRequest$RegistrationRequestBuilder() {
      super();
    }

    public RegistrationRequest$RegistrationRequestBuilder machineId(String machineId) {
      this.machineId = machineId;
      return this;
    }

    public RegistrationRequest$RegistrationRequestBuilder storageType(StorageType storageType) {
      this.storageType = storageType;
      return this;
    }

    public RegistrationRequest$RegistrationRequestBuilder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public RegistrationRequest$RegistrationRequestBuilder osName(String osName) {
      this.osName = osName;
      return this;
    }

    public RegistrationRequest$RegistrationRequestBuilder osVersion(String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    public RegistrationRequest build() {
      // Order must match the DTO's field declaration order, which the all-args constructor
      // follows. Four of the five are Strings, so a mismatch swaps values without a compile error.
      return new RegistrationRequest(machineId, storageType, hostname, osName, osVersion);
    }

    @Override
    public String toString() {
      return "RegistrationRequest.RegistrationRequestBuilder(machineId=" + machineId + ", storageType=" + storageType + ", hostname=" + hostname + ", osName=" + osName + ", osVersion=" + osVersion + ")";
    }
}
