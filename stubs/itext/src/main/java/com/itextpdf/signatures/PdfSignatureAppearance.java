// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.geom.Rectangle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Apparence de la signature. Sans rectangle (setPageRect), la signature reste invisible.
 */
public class PdfSignatureAppearance {

    /**
     * iText's RenderingMode also has DESCRIPTION, which is its default; this enum has no such
     * constant. A mode left unset (null) instead reaches the last branch of apply, which draws
     * only the layer 2 text over the whole box.
     */
    public enum RenderingMode {
        /** Seulement l'image. */
        GRAPHIC,
        /** L'image puis le texte (layer 2). */
        GRAPHIC_AND_DESCRIPTION,
        /** Le nom du signataire puis le texte (layer 2). */
        NAME_AND_DESCRIPTION
    }

    boolean reuseAppearance;
    Rectangle pageRect;
    ImageData signatureGraphic;
    int pageNumber = 1;
    String layer2Text;
    RenderingMode renderingMode;
    String reason;
    String location;

    /**
     * The flag is stored but apply never reads it. In iText, true makes the signature reuse the
     * appearance already present on an existing field.
     */
    public PdfSignatureAppearance setReuseAppearance(boolean reuseAppearance) {
        // Une nouvelle apparence est toujours construite
        this.reuseAppearance = reuseAppearance;
        return this;
    }

    public PdfSignatureAppearance setPageRect(Rectangle pageRect) {
        this.pageRect = pageRect;
        return this;
    }

    public PdfSignatureAppearance setSignatureGraphic(ImageData signatureGraphic) {
        this.signatureGraphic = signatureGraphic;
        return this;
    }

    public PdfSignatureAppearance setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public PdfSignatureAppearance setLayer2Text(String layer2Text) {
        this.layer2Text = layer2Text;
        return this;
    }

    public PdfSignatureAppearance setRenderingMode(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
        return this;
    }

    public PdfSignatureAppearance setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public PdfSignatureAppearance setLocation(String location) {
        this.location = location;
        return this;
    }

    /**
     * Place le widget dans le rectangle et dessine son apparence : la boîte est coupée en deux
     * (gauche/droite si elle est plus large que haute, sinon haut/bas) entre image ou nom et texte.
     */
    void apply(PDDocument document, PDAnnotationWidget widget, String signerName) throws IOException {
        float w = pageRect.getWidth();
        float h = pageRect.getHeight();
        widget.setRectangle(new PDRectangle(pageRect.getX(), pageRect.getY(), w, h));

        PDAppearanceStream stream = new PDAppearanceStream(document);
        stream.setBBox(new PDRectangle(w, h));
        stream.setResources(new PDResources());
        PDRectangle box = new PDRectangle(w, h);
        PDRectangle first = w >= h ? new PDRectangle(0, 0, w / 2, h) : new PDRectangle(0, h / 2, w, h / 2);
        PDRectangle second = w >= h ? new PDRectangle(w / 2, 0, w / 2, h) : new PDRectangle(0, 0, w, h / 2);
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        String text = layer2Text == null ? "" : layer2Text;

        try (PDPageContentStream cs = new PDPageContentStream(document, stream)) {
            if (renderingMode == RenderingMode.GRAPHIC) {
                drawImage(cs, signatureGraphic.toXObject(document), box);
            } else if (renderingMode == RenderingMode.GRAPHIC_AND_DESCRIPTION) {
                drawImage(cs, signatureGraphic.toXObject(document), first);
                drawText(cs, font, text, second);
            } else if (renderingMode == RenderingMode.NAME_AND_DESCRIPTION) {
                drawText(cs, font, signerName, first);
                drawText(cs, font, text, second);
            } else {
                drawText(cs, font, text, box);
            }
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(stream);
        widget.setAppearance(appearance);
    }

    // Image centrée dans la zone, proportions gardées
    private static void drawImage(PDPageContentStream cs, PDImageXObject image, PDRectangle area) throws IOException {
        float scale = Math.min(area.getWidth() / image.getWidth(), area.getHeight() / image.getHeight());
        float iw = image.getWidth() * scale;
        float ih = image.getHeight() * scale;
        cs.drawImage(image, area.getLowerLeftX() + (area.getWidth() - iw) / 2,
                area.getLowerLeftY() + (area.getHeight() - ih) / 2, iw, ih);
    }

    // Texte coupé aux espaces ; la taille baisse jusqu'à ce que tout tienne dans la zone
    private static void drawText(PDPageContentStream cs, PDFont font, String text, PDRectangle area) throws IOException {
        float margin = 2;
        float width = area.getWidth() - 2 * margin;
        float height = area.getHeight() - 2 * margin;
        float size = 12;
        List<String> lines = wrap(font, text, size, width);
        while (size > 4 && (lines.size() * size * 1.2f > height || widest(font, lines, size) > width)) {
            size -= 0.5f;
            lines = wrap(font, text, size, width);
        }
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(area.getLowerLeftX() + margin, area.getUpperRightY() - margin - size);
        for (String line : lines) {
            cs.showText(line);
            cs.newLineAtOffset(0, -size * 1.2f);
        }
        cs.endText();
    }

    private static List<String> wrap(PDFont font, String text, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.getStringWidth(candidate) / 1000 * size > width) {
                lines.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        lines.add(line);
        return lines;
    }

    private static float widest(PDFont font, List<String> lines, float size) throws IOException {
        float max = 0;
        for (String line : lines) {
            max = Math.max(max, font.getStringWidth(line) / 1000 * size);
        }
        return max;
    }
}
