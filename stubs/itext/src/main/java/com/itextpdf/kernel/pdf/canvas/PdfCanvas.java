// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Dessin sur une page dans un nouveau flux placé avant le contenu existant (PDFBox, mode PREPEND).
 * Le flux est terminé par PdfDocument avant l'enregistrement.
 */
public class PdfCanvas {

    private final PDDocument document;
    private final PDPageContentStream stream;

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument pdfDocument) {
        this.document = pdfDocument.getPdDocument();
        try {
            this.stream = new PDPageContentStream(document, contentStream.getPage(),
                    PDPageContentStream.AppendMode.PREPEND, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pdfDocument.addOpenStream(stream);
    }

    public PdfCanvas beginText() {
        return run(stream::beginText);
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        return run(() -> stream.setFont(font.getFont(), size));
    }

    public PdfCanvas moveText(double x, double y) {
        return run(() -> stream.newLineAtOffset((float) x, (float) y));
    }

    public PdfCanvas showText(String text) {
        return run(() -> stream.showText(text));
    }

    public PdfCanvas endText() {
        return run(stream::endText);
    }

    /**
     * L'image est étirée sur le rectangle ; elle est toujours posée en XObject (asInline ignoré).
     */
    public PdfCanvas addImageFittedIntoRectangle(ImageData image, Rectangle rect, boolean asInline) {
        return run(() -> stream.drawImage(image.toXObject(document), rect.getX(), rect.getY(),
                rect.getWidth(), rect.getHeight()));
    }

    private PdfCanvas run(Operation operation) {
        try {
            operation.apply();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    private interface Operation {
        void apply() throws IOException;
    }
}
