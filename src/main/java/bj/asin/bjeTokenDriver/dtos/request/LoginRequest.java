/*
 * Holds a machine ID and a secret in a mutable Lombok data object. Callers can create it with the
 * no-argument or all-arguments constructor, or with the hand-written fluent builder below.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LoginRequest {
    private String machineId;
    private String secret;

    public static LoginRequestBuilder builder() {
        return new LoginRequestBuilder();
    }

    /**
     * Each call sets one value and returns the same builder, so calls can be chained. A value that
     * is never set stays null in the built object.
     */
    public static class LoginRequestBuilder {
        private String machineId;
        private String secret;

        LoginRequestBuilder() {
          super();
        }

        public LoginRequestBuilder machineId(String machineId) {
          this.machineId = machineId;
          return this;
        }

        public LoginRequestBuilder secret(String secret) {
          this.secret = secret;
          return this;
        }

        public LoginRequest build() {
          return new LoginRequest(machineId, secret);
        }

        @Override
        public String toString() {
          return "LoginRequest.LoginRequestBuilder(machineId=" + machineId + ", secret=" + secret + ")";
        }
    }
}
