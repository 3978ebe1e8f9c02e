package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RenewCertificateRequest {

    @NotBlank(message = "Machine ID is required")
    private String machineId;

    @NotBlank(message = "CSR PEM is required")
    private String csrPem;

    private String reason;

    public static RenewCertificateRequest$RenewCertificateRequestBuilder builder() {
        return new RenewCertificateRequest$RenewCertificateRequestBuilder();
    }

}
