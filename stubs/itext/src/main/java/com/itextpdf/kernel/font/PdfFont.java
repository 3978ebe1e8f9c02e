// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.font;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Police PDF ; enveloppe une police PDFBox.
 */
@Getter
@AllArgsConstructor
public class PdfFont {
    private final PDFont font;
}
