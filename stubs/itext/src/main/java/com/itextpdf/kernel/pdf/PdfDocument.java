// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Document PDFBox chargé depuis le lecteur. À la fermeture, les modifications sont ajoutées en
 * mise à jour incrémentale derrière les octets d'origine (si un PdfWriter est donné).
 */
public class PdfDocument {

    @Getter
    private final PDDocument pdDocument;
    private final PdfWriter writer;
    private final List<PDPageContentStream> openStreams = new ArrayList<>();
    private boolean closed;

    public PdfDocument(PdfReader reader, PdfWriter writer, StampingProperties properties) throws IOException {
        this.pdDocument = Loader.loadPDF(reader.getBytes());
        this.writer = writer;
    }

    public int getNumberOfPages() {
        return pdDocument.getNumberOfPages();
    }

    public PdfPage getPage(int pageNum) {
        return new PdfPage(pdDocument.getPage(pageNum - 1));
    }

    /**
     * Garde un flux de contenu ouvert par PdfCanvas, pour le terminer avant l'enregistrement.
     */
    public void addOpenStream(PDPageContentStream stream) {
        openStreams.add(stream);
    }

    /**
     * Termine les flux de contenu ouverts (à faire avant toute écriture du document).
     */
    public void flushContent() throws IOException {
        for (PDPageContentStream stream : openStreams) {
            stream.close();
        }
        openStreams.clear();
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try (PDDocument doc = pdDocument) {
            flushContent();
            if (writer != null) {
                try (OutputStream out = writer.open()) {
                    doc.saveIncremental(out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
