/*
 * Checks FileSystemStorageService against a JUnit temp root, with a fresh service built by setUp
 * for each test. The tests cover several points: names that resolve outside the root are refused
 * by every entry point tried, while names that come back inside it are accepted. Stores replace
 * existing files, empty uploads and missing sources are rejected, and reading a missing name
 * reports not found. The upload helper wraps text as a PDF multipart file.
 */
package bj.asin.bjeTokenDriver.storages;

import static org.junit.jupiter.api.Assertions.*;

import bj.asin.bjeTokenDriver.exceptions.server.StorageException;
import bj.asin.bjeTokenDriver.exceptions.server.StorageFileNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockMultipartFile;

class FileSystemStorageServiceTest {

    @TempDir
    Path root;

    private FileSystemStorageService storage;

    @BeforeEach
    void setUp() throws Exception {
        StorageProperties properties = new StorageProperties();
        properties.setLocation(root.toString());
        storage = new FileSystemStorageService(properties);
    }

    /**
     * The original filename is always "a.pdf"; tests pass the stored folder and name separately to
     * storeIn.
     */
    private static MockMultipartFile upload(String content) {
        return new MockMultipartFile("file", "a.pdf", "application/pdf", content.getBytes());
    }

    @Test
    void namesResolvingOutsideTheStorageAreRefused() throws Exception {
        File source = Files.writeString(root.resolve("src.txt"), "x").toFile();
        // The forms refused here are a relative "..", an absolute path in root's parent, traversal
        // inside a nested name, traversal in a folder or file argument, and traversal in
        // sign-directory names.
        assertThrows(StorageException.class, () -> storage.resolvePath("../x"));
        assertThrows(StorageException.class, () -> storage.resolvePath(root.getParent().resolve("x").toString()));
        assertThrows(StorageException.class, () -> storage.loadAsResource("pdfs/../../x"));
        assertThrows(StorageException.class, () -> storage.storeIn(upload("x"), "..", "a.pdf"));
        assertThrows(StorageException.class, () -> storage.storeFile(source, "pdfs", "../../a.pdf"));
        assertThrows(StorageException.class, () -> storage.createSignDir(".."));
        assertThrows(StorageException.class, () -> storage.zipSignDir("../pdfs"));
        // Confirms that the refused store calls wrote nothing next to the root.
        assertFalse(Files.exists(root.getParent().resolve("a.pdf")));
        // un nom qui revient dans le stockage est accepté
        assertEquals(root.resolve("b"), storage.resolvePath("a/../b"));
    }

    @Test
    void storeInReplacesAndLoadAsResourceReadsBack() throws Exception {
        // The second store under the same name overwrites the first, so reading it back must give
        // "v2".
        storage.storeIn(upload("v1"), "pdfs", "a.pdf");
        storage.storeIn(upload("v2"), "pdfs", "a.pdf");
        Resource resource = storage.loadAsResource("pdfs/a.pdf");
        assertEquals("v2", new String(resource.getInputStream().readAllBytes()));

        // An empty upload is refused and must not leave a partial file.
        assertThrows(StorageException.class, () -> storage.storeIn(upload(""), "pdfs", "b.pdf"));
        assertFalse(Files.exists(root.resolve("pdfs/b.pdf")));
        StorageFileNotFoundException missing = assertThrows(StorageFileNotFoundException.class,
                () -> storage.loadAsResource("pdfs/absent.pdf"));
        assertEquals("File not exists", missing.getMessage());
        // For a missing directory, zipSignDir returns null instead of throwing, unlike
        // loadAsResource.
        assertNull(storage.zipSignDir("absent"));
    }

    @Test
    void storeFileCopiesAndReplacesButRefusesAMissingSource() throws Exception {
        // Files.writeString fails if the parent folder is missing, so this line depends on
        // "others" already existing under root after the service is built in setUp.
        Path target = Files.writeString(root.resolve("others/c.txt"), "old");
        File source = Files.writeString(root.resolve("src.txt"), "new").toFile();
        storage.storeFile(source, "others", "c.txt");
        assertEquals("new", Files.readString(target));
        // A source file that does not exist is refused with StorageException rather than an I/O
        // error.
        assertThrows(StorageException.class,
                () -> storage.storeFile(new File(root.toFile(), "absent"), "others", "d.txt"));
    }
}
