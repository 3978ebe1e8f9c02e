package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour la vérification du challenge signé
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ChallengeRequest {

    /**
     * MachineID de la machine
     */
    @NotBlank(message = "MachineID est requis")
    private String machineId;

    /**
     * Challenge signé avec la clé privée
     */
    @NotBlank(message = "Challenge signé est requis")
    private String signedChallenge;
}
