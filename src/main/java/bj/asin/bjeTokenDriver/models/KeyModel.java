package bj.asin.bjeTokenDriver.models;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Clé de l'utilisateur (token PKCS#11 ou magasin Windows), telle que la renvoie GET /api/keys
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class KeyModel {

    /**
     * Alias de la clé dans son magasin (étiquette du token, nom convivial sous Windows)
     */
    private String alias;

    /**
     * Nom affiché du titulaire (CN du certificat) : c'est lui que la page renvoie comme alias
     */
    private String owner;

    private AssuranceLevel assuranceLevel;
}
