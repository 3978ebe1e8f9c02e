/*
 * Narrower StorageException for a missing file, so callers can catch it alone or together with
 * other storage errors.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

/**
 * Fichier introuvable dans le stockage local.
 */
public class StorageFileNotFoundException extends StorageException {

    public StorageFileNotFoundException(String message) {
        super(message);
    }

    public StorageFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
