/*
 * Carries a machine ID, a storage type, and host and operating-system details in a mutable Lombok
 * data object. Callers fill it with setters, with the all-arguments constructor, or with the
 * fluent builder. The builder's build step forwards the five staged fields in declaration order.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RegistrationRequest {
    private String machineId;
    private StorageType storageType;
    private String hostname;
    private String osName;
    private String osVersion;

    public static RegistrationRequestBuilder builder() {
        return new RegistrationRequestBuilder();
    }

    /**
     * Each setter overwrites one staged field and returns this builder. Calls can chain in any
     * order, and a repeated call keeps the last value.
     */
    public static class RegistrationRequestBuilder {
        private String machineId;
        private StorageType storageType;
        private String hostname;
        private String osName;
        private String osVersion;

        RegistrationRequestBuilder() {
          super();
        }

        public RegistrationRequestBuilder machineId(String machineId) {
          this.machineId = machineId;
          return this;
        }

        public RegistrationRequestBuilder storageType(StorageType storageType) {
          this.storageType = storageType;
          return this;
        }

        public RegistrationRequestBuilder hostname(String hostname) {
          this.hostname = hostname;
          return this;
        }

        public RegistrationRequestBuilder osName(String osName) {
          this.osName = osName;
          return this;
        }

        public RegistrationRequestBuilder osVersion(String osVersion) {
          this.osVersion = osVersion;
          return this;
        }

        /**
         * The arguments must follow the field declaration order, because Lombok's all-arguments
         * constructor takes its parameters in that order. Fields left unset arrive as null,
         * storageType included.
         */
        public RegistrationRequest build() {
          return new RegistrationRequest(machineId, storageType, hostname, osName, osVersion);
        }

        @Override
        public String toString() {
          return "RegistrationRequest.RegistrationRequestBuilder(machineId=" + machineId + ", storageType=" + storageType + ", hostname=" + hostname + ", osName=" + osName + ", osVersion=" + osVersion + ")";
        }
    }
}
