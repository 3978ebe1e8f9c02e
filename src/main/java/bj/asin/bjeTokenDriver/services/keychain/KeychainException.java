/*
 * Checked exception for keychain failures, built from a message, a message with its cause, or a
 * cause alone.
 */
package bj.asin.bjeTokenDriver.services.keychain;

/**
 * Exception levée par le Keychain Service
 */
public class KeychainException extends Exception {
    public KeychainException(String message) {
        super(message);
    }

    public KeychainException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeychainException(Throwable cause) {
        super(cause);
    }
}
