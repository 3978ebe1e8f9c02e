package bj.asin.bjeTokenDriver.exceptions.server;

/**
 * Erreur d'accès au stockage local des fichiers.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
