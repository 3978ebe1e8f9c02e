package bj.asin.bjeTokenDriver.dtos.request;

public class LoginRequest$LoginRequestBuilder {
    private String machineId;
    private String secret;

    LoginRequest$LoginRequestBuilder() {
      super();
    }

    public LoginRequest$LoginRequestBuilder machineId(String machineId) {
      this.machineId = machineId;
      return this;
    }

    public LoginRequest$LoginRequestBuilder secret(String secret) {
      this.secret = secret;
      return this;
    }

    public LoginRequest build() {
      // Arguments are positional in the DTO's field order. Both are Strings, so reordering fields
      // there would silently swap them.
      return new LoginRequest(machineId, secret);
    }

    @Override
    public String toString() {
      return "LoginRequest.LoginRequestBuilder(machineId=" + machineId + ", secret=" + secret + ")";
    }
}
