// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

/**
 * Options d'estampillage. Les appelants demandent toujours le mode ajout : le remplaçant écrit
 * toujours une mise à jour incrémentale qui garde les octets d'origine.
 */
public class StampingProperties {

    public StampingProperties useAppendMode() {
        return this;
    }
}
