package bj.asin.bjeTokenDriver.dtos.request;

public class RevokeCertificateRequest$RevokeCertificateRequestBuilder {
    private String reason;
    private String revokedBy;

    RevokeCertificateRequest$RevokeCertificateRequestBuilder() {
      super();
    }

    public RevokeCertificateRequest$RevokeCertificateRequestBuilder reason(String reason) {
      this.reason = reason;
      return this;
    }

    public RevokeCertificateRequest$RevokeCertificateRequestBuilder revokedBy(String revokedBy) {
      this.revokedBy = revokedBy;
      return this;
    }

    public RevokeCertificateRequest build() {
      // Both arguments are Strings in field order; reordering the DTO's fields would silently
      // exchange reason and revokedBy here.
      return new RevokeCertificateRequest(reason, revokedBy);
    }

    @Override
    public String toString() {
      return "RevokeCertificateRequest.RevokeCertificateRequestBuilder(reason=" + reason + ", revokedBy=" + revokedBy + ")";
    }
}
