// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.io.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

public final class ImageDataFactory {

    private ImageDataFactory() {
    }

    public static ImageData create(byte[] bytes) {
        return new ImageData(bytes);
    }

    public static ImageData create(URL url) {
        try (InputStream in = url.openStream()) {
            return new ImageData(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
