// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.pdfbox.pdmodel.PDResources;

/**
 * Ressources d'une page (PDFBox les complète lui-même quand on dessine).
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PdfResources {
    private final PDResources resources;
}
