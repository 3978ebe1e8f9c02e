/*
 * Wraps a single refresh token string in a mutable Lombok data object. It can be built by
 * constructor and setter or with the fluent builder below.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RefreshRequest {
    private String refreshToken;

    public static RefreshRequestBuilder builder() {
        return new RefreshRequestBuilder();
    }

    public static class RefreshRequestBuilder {
        private String refreshToken;

        RefreshRequestBuilder() {
          super();
        }

        public RefreshRequestBuilder refreshToken(String refreshToken) {
          this.refreshToken = refreshToken;
          return this;
        }

        /**
         * Passes the staged token to the all-arguments constructor without checking it. The token
         * is null if refreshToken was never called.
         */
        public RefreshRequest build() {
          return new RefreshRequest(refreshToken);
        }

        @Override
        public String toString() {
          return "RefreshRequest.RefreshRequestBuilder(refreshToken=" + refreshToken + ")";
        }
    }
}
