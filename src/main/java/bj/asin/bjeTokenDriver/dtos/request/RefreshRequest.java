package bj.asin.bjeTokenDriver.dtos.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RefreshRequest {
    private String refreshToken;

    /**
     * An unset refreshToken stays null; nothing here rejects a missing token.
     */
    public static RefreshRequest$RefreshRequestBuilder builder() {
        return new RefreshRequest$RefreshRequestBuilder();
    }
}
