// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.geom;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Rectangle en unités utilisateur PDF (origine en bas à gauche).
 */
@Getter
@AllArgsConstructor
public class Rectangle {
    private final float x;
    private final float y;
    private final float width;
    private final float height;
}
