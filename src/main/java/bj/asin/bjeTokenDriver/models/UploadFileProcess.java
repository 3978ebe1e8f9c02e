package bj.asin.bjeTokenDriver.models;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Document envoyé à un process de signature réseau.
 */
@Data
public class UploadFileProcess {
    // Contenu du PDF en base64 (une data URL est acceptée)
    @NotBlank
    private String file;
}
