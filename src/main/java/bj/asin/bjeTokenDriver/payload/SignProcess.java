package bj.asin.bjeTokenDriver.payload;

import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * Demande de signature locale (formulaire multipart), gardée ensuite comme process en attente.
 */
@Data
public class SignProcess {
    private MultipartFile file;
    private SignType signType;
    // Image de signature en data URL base64 (types IMAGE et IMAGE_TEXT)
    private String image;
    private Position position;
    private Paraph paraph;
    private String certificateAlias;
    // Dossier de sortie sous sign/ (POST /api/sign)
    private String buildDir;

    // Renseignés par LocalSignMetier
    private String tokenValue;
    private String checksum;
    private String certificateCn;
    private ProcessStep step;
    private String signatureData;
    private String tempPath;
    private String filePath;
}
