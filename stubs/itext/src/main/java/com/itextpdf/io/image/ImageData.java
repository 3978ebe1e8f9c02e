// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.io.image;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Image PNG ou JPEG en octets ; devient un XObject PDFBox, créé une seule fois par document.
 */
public class ImageData {

    private final byte[] bytes;
    private PDDocument document;
    private PDImageXObject xObject;

    ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public PDImageXObject toXObject(PDDocument target) throws IOException {
        if (document != target) {
            xObject = PDImageXObject.createFromByteArray(target, bytes, "image");
            document = target;
        }
        return xObject;
    }
}
