// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import org.apache.pdfbox.pdmodel.PDPage;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PdfPage {
    private final PDPage page;

    public PdfStream newContentStreamBefore() {
        return new PdfStream(page);
    }

    public PdfResources getResources() {
        return new PdfResources(page.getResources());
    }
}
