package bj.asin.bjeTokenDriver.models;

import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.Position;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.utils.SigningContext;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * Process de signature réseau : démarré avec le certificat et l'apparence, puis signé à l'envoi du document.
 */
@Data
public class NetSignProcess {
    private String certificateAlias;
    private SignType signType;
    private Position position;
    // Image de signature en data URL base64 (types IMAGE et IMAGE_TEXT)
    private String image;

    private ProcessStep step;
    // Document signé (PDF en base64) une fois l'étape SIGN_END atteinte
    private Object data;

    // Clé authentifiée au démarrage, jamais lue ni renvoyée en JSON
    @JsonIgnore
    private SigningContext context;
}
