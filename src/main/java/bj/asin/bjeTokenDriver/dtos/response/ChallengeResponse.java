package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse du défi de sécurité.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChallengeResponse {
    
    /**
     * Défi
     */
    private String challenge;

    /**
     * Timestamp du défi
     */
    private Long timestamp;

    /**
     * Durée de validité en secondes
     */
    private Integer validitySeconds;

    /**
     * Message
     */
    private String message;
}
