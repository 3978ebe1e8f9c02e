/*
 * Carries a required reason and an optional revokedBy string in a mutable Lombok data object. It
 * is created through the constructors, the setters or the fluent builder.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RevokeCertificateRequest {

    /**
     * Bean Validation rejects a null, empty or whitespace-only reason, but only when a validator
     * runs on the object. The builder can still produce an instance with no reason.
     */
    @NotBlank(message = "Reason is required")
    private String reason;

    /**
     * It has no constraint and stays null unless set.
     */
    private String revokedBy;

    public static RevokeCertificateRequestBuilder builder() {
        return new RevokeCertificateRequestBuilder();
    }

    public static class RevokeCertificateRequestBuilder {
        private String reason;
        private String revokedBy;

        RevokeCertificateRequestBuilder() {
          super();
        }

        public RevokeCertificateRequestBuilder reason(String reason) {
          this.reason = reason;
          return this;
        }

        public RevokeCertificateRequestBuilder revokedBy(String revokedBy) {
          this.revokedBy = revokedBy;
          return this;
        }

        public RevokeCertificateRequest build() {
          return new RevokeCertificateRequest(reason, revokedBy);
        }

        @Override
        public String toString() {
          return "RevokeCertificateRequest.RevokeCertificateRequestBuilder(reason=" + reason + ", revokedBy=" + revokedBy + ")";
        }
    }
}
