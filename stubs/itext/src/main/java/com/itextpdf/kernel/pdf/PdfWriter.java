// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Cible d'écriture. Le fichier n'est créé qu'à l'enregistrement, pour ne rien laisser si la lecture échoue.
 */
public class PdfWriter {

    private final String filename;

    public PdfWriter(String filename) {
        this.filename = filename;
    }

    OutputStream open() throws IOException {
        return Files.newOutputStream(Paths.get(filename));
    }
}
