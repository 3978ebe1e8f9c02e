/*
 * Packs every regular file under a source folder into one zip named after that folder, and creates
 * the output folder if it is missing. The constructor only stores the paths and an optional
 * filter. zip() does the work, and getZipPath returns null until a zip() call has finished.
 */
package bj.asin.bjeTokenDriver.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Compresse un dossier dans outDir/&lt;nom du dossier&gt;.zip.
 */
public class Zipper {
    private final Path srcDir;
    private final Path outDir;
    private final FileFilter filter;
    private String zipPath;

    /**
     * @param filter fichiers à inclure ; null pour tous
     */
    public Zipper(String srcDir, String outDir, FileFilter filter) {
        this.srcDir = Paths.get(srcDir);
        this.outDir = Paths.get(outDir);
        this.filter = filter;
    }

    public void zip() throws IOException {
        Files.createDirectories(outDir);
        Path zipFile = outDir.resolve(srcDir.getFileName() + ".zip");
        try (OutputStream out = Files.newOutputStream(zipFile);
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(srcDir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (filter != null && !filter.accept(file.toFile())) {
                    continue;
                }
                // Entry names are relative to the source folder and use '/' separators, so
                // docs\a.txt on Windows is stored as docs/a.txt.
                zip.putNextEntry(new ZipEntry(srcDir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        // This is set only after all three resources close without error, so a failed run leaves
        // the previous value in place.
        zipPath = zipFile.toString();
    }

    public String getZipPath() {
        return zipPath;
    }
}
