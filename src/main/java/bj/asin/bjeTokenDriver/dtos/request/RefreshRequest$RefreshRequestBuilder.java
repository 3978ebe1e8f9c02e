package bj.asin.bjeTokenDriver.dtos.request;

public class RefreshRequest$RefreshRequestBuilder {
    private String refreshToken;

    /**
     * Package-private, so code outside this package obtains one only through
     * RefreshRequest.builder().
     */
    RefreshRequest$RefreshRequestBuilder() {
      super();
    }

    public RefreshRequest$RefreshRequestBuilder refreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    public RefreshRequest build() {
      return new RefreshRequest(refreshToken);
    }

    @Override
    public String toString() {
      return "RefreshRequest.RefreshRequestBuilder(refreshToken=" + refreshToken + ")";
    }
}
