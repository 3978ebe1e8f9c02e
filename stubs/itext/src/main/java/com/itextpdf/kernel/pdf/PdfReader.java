// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.Getter;

/**
 * Lit le fichier en mémoire : aucun fichier ne reste ouvert, la source peut être supprimée ensuite.
 */
public class PdfReader {

    @Getter
    private final byte[] bytes;

    public PdfReader(String filename) throws IOException {
        this.bytes = Files.readAllBytes(Paths.get(filename));
    }

    public void close() {
        // Rien à libérer : le contenu est déjà en mémoire
    }
}
