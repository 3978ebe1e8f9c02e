package bj.asin.bjeTokenDriver.payload;

import lombok.Data;

/**
 * Demande d'exécution des process de signature en attente, avec une seule authentification.
 */
@Data
public class ExecuteSignProcess {
    private String[] processIds;
    private String certificateAlias;
    // Dossier de sortie sous sign/
    private String outputDir;
}
