/*
 * Declares the storage operations that the rest of the program relies on, with
 * FileSystemStorageService implementing them on the local file system. They cover saving uploads,
 * streams, copies and images, resolving names to paths or resources, deleting, and creating and
 * zipping signing folders. SignDoc uses deleteFile to remove its input and temporary PDFs.
 */
package bj.asin.bjeTokenDriver.storages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface StorageService {

    void init();

    void saveImage(BufferedImage bufferedImage, String filename);

    void store(MultipartFile file, String filename);

    void storeIn(MultipartFile file, String path, String filename);

    void storeFile(File file, String path, String filename);

    void storeStream(InputStream stream, String path, String filename);

    void storeIndexed(MultipartFile file, String prefix, int index);

    Stream<Path> loadAll();

    Path resolvePath(String filename);

    Resource loadAsResource(String filename);

    Path resolveImage(String filename);

    Resource loadImage(String filename);

    void deleteImage(String filename);

    void deleteAll();

    void deleteXlsx(String filename);

    void deleteFile(String path);

    Path resolvePdf(String fileName);

    Path createSignDir(String dirName);

    /**
     * FileSystemStorageService returns null here when the named signing folder does not exist.
     */
    Resource zipSignDir(String dirName) throws IOException;
}
