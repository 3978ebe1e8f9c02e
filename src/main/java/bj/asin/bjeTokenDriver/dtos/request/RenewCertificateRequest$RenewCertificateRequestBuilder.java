package bj.asin.bjeTokenDriver.dtos.request;

public class RenewCertificateRequest$RenewCertificateRequestBuilder {
    private String machineId;
    private String csrPem;
    private String reason;

    RenewCertificateRequest$RenewCertificateRequestBuilder() {
      super();
    }

    public RenewCertificateRequest$RenewCertificateRequestBuilder machineId(String machineId) {
      this.machineId = machineId;
      return this;
    }

    public RenewCertificateRequest$RenewCertificateRequestBuilder csrPem(String csrPem) {
      this.csrPem = csrPem;
      return this;
    }

    public RenewCertificateRequest$RenewCertificateRequestBuilder reason(String reason) {
      this.reason = reason;
      return this;
    }

    public RenewCertificateRequest build() {
      // Positional call in field order. All three are Strings, so the DTO's fields and this
      // argument list must change together.
      return new RenewCertificateRequest(machineId, csrPem, reason);
    }

    @Override
    public String toString() {
      return "RenewCertificateRequest.RenewCertificateRequestBuilder(machineId=" + machineId + ", csrPem=" + csrPem + ", reason=" + reason + ")";
    }
}
