/*
 * Carries a machine ID, a CSR PEM string and an optional reason, with Bean Validation constraints
 * on the first two. A fluent builder gives a second way to create it besides the Lombok-generated
 * constructors and setters.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RenewCertificateRequest {

    /**
     * This constraint rejects null, empty or whitespace-only values only when a validator checks
     * the object. The builder and the setters do not enforce it, so build can return an instance
     * that fails validation.
     */
    @NotBlank(message = "Machine ID is required")
    private String machineId;

    @NotBlank(message = "CSR PEM is required")
    private String csrPem;

    /**
     * It has no constraint, so it may be null or blank.
     */
    private String reason;

    public static RenewCertificateRequestBuilder builder() {
        return new RenewCertificateRequestBuilder();
    }

    public static class RenewCertificateRequestBuilder {
        private String machineId;
        private String csrPem;
        private String reason;

        RenewCertificateRequestBuilder() {
          super();
        }

        public RenewCertificateRequestBuilder machineId(String machineId) {
          this.machineId = machineId;
          return this;
        }

        public RenewCertificateRequestBuilder csrPem(String csrPem) {
          this.csrPem = csrPem;
          return this;
        }

        public RenewCertificateRequestBuilder reason(String reason) {
          this.reason = reason;
          return this;
        }

        public RenewCertificateRequest build() {
          return new RenewCertificateRequest(machineId, csrPem, reason);
        }

        @Override
        public String toString() {
          return "RenewCertificateRequest.RenewCertificateRequestBuilder(machineId=" + machineId + ", csrPem=" + csrPem + ", reason=" + reason + ")";
        }
    }
}
