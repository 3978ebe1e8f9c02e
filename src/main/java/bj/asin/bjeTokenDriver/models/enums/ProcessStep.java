package bj.asin.bjeTokenDriver.models.enums;

/**
 * Étapes d'un processus de signature.
 */
public enum ProcessStep {
    PENDING,
    START,
    SIGN_START,
    SIGN_END,
    SIGN_ERROR
}
