package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse du serveur au rafraîchissement des tokens.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RefreshResponse {

    private String accessToken;

    private String refreshToken;

    /**
     * Durée de validité du token d'accès (secondes)
     */
    private int expiresIn;
}
