package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse du serveur à l'enregistrement d'un device.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegistrationResponse {

    private String machineId;

    /**
     * Secret du device, à conserver pour les connexions suivantes
     */
    private String secret;

    private String accessToken;

    private String refreshToken;

    /**
     * Durée de validité du token d'accès (secondes)
     */
    private int expiresIn;
}
