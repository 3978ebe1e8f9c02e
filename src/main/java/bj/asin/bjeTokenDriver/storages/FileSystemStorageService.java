/*
 * Keeps uploaded and generated files on the local disk under a configured root and hands them out
 * as paths, Spring resources and zip archives. The constructor creates a fixed set of subfolders.
 * Most methods that take a name pass it through resolveInside, which normalizes it against a base
 * folder and rejects results outside that folder. Images go under "images", PDFs under "pdfs" and
 * signing batches under "sign", with archives in "sign/out"; deleteFile instead takes a full path
 * as given.
 */
package bj.asin.bjeTokenDriver.storages;

import bj.asin.bjeTokenDriver.exceptions.server.StorageException;
import bj.asin.bjeTokenDriver.exceptions.server.StorageFileNotFoundException;
import bj.asin.bjeTokenDriver.zip.Zipper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileSystemStorageService implements StorageService {

    /**
     * The base folders that lookups are resolved against; "xlsx" is not in the folder list, so the
     * constructor does not create it.
     */
    private final Path rootPath;
    private final Path imagesPath;
    private final Path xlsxPath;

    /**
     * Order matters because createDirectory makes one level at a time: "images" and "sign" come
     * before "sign/out" and "images/thumbnails", and "profiles" before "profiles/thumbnails".
     */
    private String [] folderNames = new String[]{"images", "sign", "sign/out", "audios", "pdfs", "profiles", "profiles/thumbnails", "others", "images/thumbnails", "json"};

    @Autowired
    public FileSystemStorageService(StorageProperties properties) {
        this.rootPath = Paths.get(properties.getLocation());
        this.imagesPath =  Paths.get(properties.getLocation() + File.separator +
                "images");

        this.xlsxPath =  Paths.get(properties.getLocation() + File.separator +
                "xlsx");

        for(int i=0; i<folderNames.length; i++){
            Path path = Paths.get(properties.getLocation() + File.separator +
                    folderNames[i]);
            boolean isExists = Files.exists(path);
            if(!isExists) {
                try {
                    // The root must already exist; if it does not, each creation fails, its trace
                    // is printed and construction still succeeds.
                    Files.createDirectory(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public Stream<Path> loadAll() {
        try {
            // Depth 1 lists only the root's direct children, and the root itself is filtered out;
            // names come back relative to it, e.g. "images" rather than the full path. The caller
            // should close the stream to release the directory handle.
            return Files.walk(this.rootPath, 1)
                    .filter(path -> !path.equals(this.rootPath))
                    .map(this.rootPath::relativize);
        }
        catch (IOException e) {
            throw new StorageException("Failed to read stored files", e);
        }

    }

    @Override
    public Path resolvePath(String filename) {
        return resolveInside(rootPath, filename);
    }

    private Path resolveInside(Path base, String name) {
        // Normalizing removes ".." segments before the prefix check: with base "/data/images",
        // "a/../b.jpg" becomes "/data/images/b.jpg" and passes, while "../x" becomes "/data/x" and
        // throws. Path.startsWith compares whole segments, so "/data/images2" does not count as
        // inside "/data/images".
        Path resolved = base.resolve(name).normalize();
        if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new StorageException("Cannot access file outside storage: " + name);
        }
        return resolved;
    }

    @Override
    public Resource loadAsResource(String filename) {
        try {
            Path file = resolvePath(filename);
            Resource resource = new UrlResource(file.toUri());
            // A missing file is reported as StorageFileNotFoundException, and so is a path that
            // cannot be turned into a URL.
            if (resource.exists() || resource.isReadable()) {
                return resource;
            }
            else {
                throw new StorageFileNotFoundException(
                        "File not exists");

            }
        }
        catch (MalformedURLException e) {
            throw new StorageFileNotFoundException("Could not read file: " + filename, e);

        }
    }

    @Override
    public void deleteAll() {
        // Removes the root and everything below it, including the folders made by the constructor.
        FileSystemUtils.deleteRecursively(rootPath.toFile());
    }

    @Override
    public void init() {
        try {
            // createDirectory fails if the folder already exists, so calling init on an existing
            // storage throws StorageException.
            Files.createDirectory(rootPath);
            Files.createDirectory(imagesPath);
        }
        catch (IOException e) {
            throw new StorageException("Could not initialize storage", e);
        }
    }

    @Override
    public void saveImage(BufferedImage image, String filename) {
        try {
            File outputfile = resolveInside(imagesPath, filename).toFile();
            // The file is written as JPEG whatever its extension. An image the JPEG writer
            // rejects, like an IO error, is thrown.
            if (!ImageIO.write(image, "JPEG", outputfile)) {
                throw new StorageException("Failed to save image " + filename);
            }
        } catch (IOException e) {
            throw new StorageException("Failed to save image " + filename, e);
        }
    }

    @Override
    public Path resolveImage(String filename) {
        return resolveInside(imagesPath, filename);
    }

    @Override
    public Resource loadImage(String filename) {
        try {
            Path file = resolveImage(filename);
            Resource resource = new UrlResource(file.toUri());
            if (resource.exists() || resource.isReadable()) {
                return resource;
            }
            else {
                throw new StorageFileNotFoundException(
                        "Could not read file: " + filename);

            }
        }
        catch (MalformedURLException e) {
            throw new StorageFileNotFoundException("Could not read file: " + filename, e);

        }
    }

    @Override
    public void store(MultipartFile file, String filename) {

        try {
            storeToPath(file, filename, imagesPath);
        } catch (IOException e) {
            throw new StorageException("Failed to store file " + file.getOriginalFilename(), e);
        }
    }

    @Override
    public void storeIn(MultipartFile file, String path, String filename) {

        try {
            // Both parts are checked: the subfolder must lie inside the root, and storeToPath then
            // checks the file name against that subfolder.
            storeToPath(file, filename, resolveInside(rootPath, path));
        } catch (IOException e) {
            throw new StorageException("Failed to store file " + file.getOriginalFilename(), e);
        }
    }

    @Override
    public void storeFile(File file, String path, String filename) {
        try {

            if(file.exists()){

                Path newFile = resolveInside(resolveInside(rootPath, path), filename);

                // Files.copy without a replace option fails when the target exists, so an existing
                // file is deleted first and each store overwrites.
                if(Files.exists(newFile)) Files.delete(newFile);

                Files.copy(file.toPath(), newFile);

            }else throw new StorageException("Failed to store empty file " + file.getName());

        } catch (IOException e) {
            throw new StorageException("Failed to store file " + file.getName(), e);
        }
    }


    @Override
    public void storeStream(InputStream stream, String path, String filename) {
        try {

            Path file = resolveInside(resolveInside(rootPath, path), filename);

            if(Files.exists(file)) Files.delete(file);

            // The target folder must already exist; Files.copy reads the stream to its end but
            // does not close it.
            Files.copy(stream, file);
        } catch (IOException e) {
            throw new StorageException("Failed to store file ", e);
        }
    }

    private void storeToPath(MultipartFile file, String filename, Path directory) throws IOException {
        // An empty upload is refused before any existing file is deleted.
        if (file.isEmpty()) {
            throw new StorageException("Failed to store empty file " + file.getOriginalFilename());
        }

        Path p = resolveInside(directory, filename);

        if(Files.exists(p)) Files.delete(p);

        // try-with-resources closes the upload stream even when the copy fails.
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, p);
        }
    }

    @Override
    public void storeIndexed(MultipartFile file, String prefix, int index) {
    }

    @Override
    public void deleteImage(String filename) {
        // deleteRecursively also removes a folder with its contents and does nothing when the path
        // is missing.
        FileSystemUtils.deleteRecursively(resolveInside(imagesPath, filename).toFile());
    }

    @Override
    public void deleteXlsx(String filename) {
        FileSystemUtils.deleteRecursively(resolveInside(xlsxPath, filename).toFile());
    }

    @Override
    public void deleteFile(String path) {
        // The path is used as given, not resolved against the root: a missing path is ignored, a
        // file is removed directly and a folder is emptied depth-first by deleteRecursive.
        File file = new File(path);
        if(file.exists()){
            if (file.isFile()) FileSystemUtils.deleteRecursively(file);
            else deleteRecursive(file);
        }
    }

    /**
     * Children are deleted before the folder because File.delete removes only empty folders; the
     * returned value is that of the final delete.
     */
    boolean deleteRecursive(File file) {
        File[] allContents = file.listFiles();
        if (allContents != null) {
            for (File f : allContents) deleteRecursive(f);
        }
        return file.delete();
    }

    @Override
    public Path resolvePdf(String filename) {
        return resolveInside(rootPath.resolve("pdfs"), filename);
    }


    @Override
    public Path createSignDir(String dirName) {
        // Creates a single folder level under "sign" and returns it; a folder that already exists
        // is returned as is.
        Path newDir = resolveInside(this.rootPath.resolve("sign"), dirName);
        if(!Files.exists(newDir)){
            try {
                return Files.createDirectory(newDir);
            } catch (IOException e) {
                e.printStackTrace();
                throw new StorageException("Failed to create dir "+dirName);
            }
        }
        return newDir;
    }

    @SneakyThrows
    @Override
    public Resource zipSignDir(String dirName) {
        Path outPath = this.rootPath.resolve("sign").resolve("out");
        Path newDir = resolveInside(this.rootPath.resolve("sign"), dirName);
        if(!Files.exists(newDir)){
            // A missing batch folder gives null rather than an exception, so callers must check
            // for it.
            return null;
        }else {
            Zipper zipper = new Zipper(
                    newDir.toString(),
                    outPath.toString(),
                    null
            );
            zipper.zip();
            // The archive location comes from the Zipper after it has zipped the batch folder with
            // "sign/out" as its output folder.
            return new UrlResource(new File(zipper.getZipPath()).toURI());
        }
    }
}
