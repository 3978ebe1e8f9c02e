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
     * Enforced only on validation. revokedBy carries no constraint and may be null or blank.
     */
    @NotBlank(message = "Reason is required")
    private String reason;

    private String revokedBy;

    public static RevokeCertificateRequest$RevokeCertificateRequestBuilder builder() {
        return new RevokeCertificateRequest$RevokeCertificateRequestBuilder();
    }

}
