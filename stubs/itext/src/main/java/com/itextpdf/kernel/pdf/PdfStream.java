// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Flux de contenu à placer avant le contenu existant de la page ; PdfCanvas le crée avec PDFBox.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PdfStream {
    private final PDPage page;
}
