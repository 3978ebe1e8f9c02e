// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.font;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    /**
     * Une des 14 polices standard, par son nom PDF (ex. "Helvetica-Oblique").
     */
    public static PdfFont createFont(String fontProgram) {
        Standard14Fonts.FontName name = Standard14Fonts.getMappedFontName(fontProgram);
        if (name == null) {
            throw new IllegalArgumentException("Police standard inconnue : " + fontProgram);
        }
        return new PdfFont(new PDType1Font(name));
    }
}
