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

    /**
     * Unset fields stay null; the builder does no checking of either value.
     */
    public static LoginRequest$LoginRequestBuilder builder() {
        return new LoginRequest$LoginRequestBuilder();
    }
}
