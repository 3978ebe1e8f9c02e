package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper pour gérer l'authentification et la création du contexte de signature
 */
public final class SigningAuthHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SigningAuthHelper.class);

    // Instance singleton de LocalCertificateUtil pour l'extraction des noms
    private static final LocalCertificateUtil certificateUtil = new LocalCertificateUtil();

    private SigningAuthHelper() {
        // Utilitaire
    }

    /**
     * Crée le contexte de signature en fonction du niveau d'assurance
     */
    @SneakyThrows
    public static SigningContext createSigningContext(String alias, CertificateManager certificateManager,
                                                      ConsentUtils consentUtils) throws java.security.GeneralSecurityException, TokenException {
        // Obtenir le contexte d'authentification
        ConsentUtils.AuthenticationContext authContext = consentUtils.createAuthenticationContext(alias);
        String contextName = authContext.getContextName();
        AssuranceLevel level = authContext.getAssuranceLevel();

        // A null session means the user cancelled, and the method stops with an exception before
        // any store is loaded.
        String sessionId = AutonomousCallbackHandler.createSession(contextName, level, alias);

        if (sessionId == null) {
            throw new RuntimeException("Authentification annulée par l'utilisateur");
        }

        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        X509Certificate certificate = null;
        java.security.cert.Certificate[] certificateChain = null;
        String selectedDisplayName = null;

        // HIGH allows up to 3 attempts. Each attempt ends in break or throw, except a password
        // error before the last attempt. So when the loop exits, the store, key and certificate
        // come from a successful attempt.
        if (level == AssuranceLevel.HIGH) {
            // Authentification forte : clé PKCS#11 avec retry
            final int MAX_ATTEMPTS = 3;

            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                try {
                    LOG.info("Tentative d'authentification {}/{}", attempt + 1, MAX_ATTEMPTS);
                    LOG.info("Utilisation du token PKCS11 pour certificat de niveau HIGH");

                    keyStore = certificateManager.loadPkcs11KeyStore(
                            AutonomousCallbackHandler.createCallbackHandler(sessionId)
                    );
                    // Si pas de token, utiliser le Windows Certificate Store
                    if (keyStore == null) {
                        // The Windows store is used only when the PKCS#11 load returned null; the
                        // HIGH key is then searched in it.
                        LOG.info("Utilisation du Windows Certificate Store");
                        keyStore = certificateManager.loadWindowsKeyStore(AutonomousCallbackHandler.createCallbackHandler(sessionId));
                    }

                    // Load certificat de niveau HIGH
                    KeyModel keyModel = certificateManager.findKeyByAssuranceLevel(keyStore, AssuranceLevel.HIGH);

                    if (keyModel != null) {
                        // The owner of the found key replaces the caller's alias. The new alias is
                        // used for the lookups below and returned in the context. If no key is
                        // found, the caller's alias is kept.
                        alias = keyModel.getOwner();
                        LOG.info("Nouvel alias pour certificat de niveau HIGH : {}", alias);
                    } else {
                        LOG.info("Pas de nouveau certificat trouvé");
                    }

                    // The key password is taken from the current session, so a retry with a new
                    // session uses the newly entered password.
                    Key recoveredKey = keyStore.getKey(alias, AutonomousCallbackHandler.getPassword(sessionId));
                    Certificate keyCertificate = keyStore.getCertificate(alias);
                    if (keyCertificate == null) {
                        LOG.error("Impossible de récupérer le certificat pour l'alias: {}", alias);
                        throw new TokenException(TokenException.ERROR_CODE_101,
                                "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
                    }
                    // This cast assumes an X.509 certificate. A ClassCastException lands in the
                    // generic catch, is not a PKCS#11 password error, and is rethrown.
                    certificate = (X509Certificate) keyCertificate;

                    selectedDisplayName = certificateUtil.extractCertificateName(certificate, alias);
                    LOG.info("Nom extrait du certificat: {}", selectedDisplayName);

                    KeyDiagnostics.logKeyDetails(recoveredKey, alias);
                    KeyDiagnostics.logCompatibilityHints(recoveredKey, alias);

                    certificateChain = keyStore.getCertificateChain(alias);
                    privateKey = (PrivateKey) recoveredKey;

                    // Authentification réussie, sortir de la boucle
                    LOG.info("Authentification réussie à la tentative {}/{}", attempt + 1, MAX_ATTEMPTS);
                    break;

                } catch (TokenException tokenException) {
                    LOG.error("Erreur TokenException lors de l'authentification (tentative {}/{}): {}",
                            attempt + 1, MAX_ATTEMPTS, tokenException.getMessage());

                    // Vérifier si c'est une erreur de mot de passe incorrect
                    if (tokenException.getCode() == TokenException.ERROR_CODE_103 && attempt < MAX_ATTEMPTS - 1) {
                        // Only code 103 before the last attempt is retried; any other code, or the
                        // last attempt, rethrows. A TokenException rethrown from this catch leaves
                        // the method, since the following catch does not see it. attempt + 1 is
                        // the next attempt counted from zero, as reauthenticate counts, so after
                        // the first failure (attempt 0) the prompt shows 2 of 3.
                        LOG.warn("Mot de passe incorrect - redemande du mot de passe (tentative {} échouée, {} restantes)",
                                attempt + 1, MAX_ATTEMPTS - attempt - 1);

                        // Invalider la session actuelle et redemander le mot de passe
                        AutonomousCallbackHandler.invalidateSession(sessionId);

                        // Redemande du mot de passe avec message informatif
                        sessionId = AutonomousCallbackHandler.reauthenticate(
                                contextName,
                                alias,
                                "❌ Mot de passe incorrect. Veuillez réessayer.",
                                attempt + 1, // tentative suivante
                                MAX_ATTEMPTS
                        );

                        // The old session is invalidated before the new prompt. A null from
                        // reauthenticate means cancellation and ends the loop with an exception.
                        if (sessionId == null) {
                            throw new RuntimeException("Authentification annulée par l'utilisateur");
                        }
                        // sessionId est déjà défini, continuer avec la prochaine tentative

                    } else {
                        // Autre erreur ou dernier essai
                        throw tokenException;
                    }

                } catch (Exception exception) {
                    LOG.error("Erreur générale lors de l'authentification (tentative {}/{}): {}",
                            attempt + 1, MAX_ATTEMPTS, exception.getMessage());

                    // Vérifier si c'est une erreur d'authentification PKCS11 (mot de passe incorrect)
                    boolean isPKCS11AuthError = false;
                    // This walks the whole cause chain. Only the direct cause of each
                    // ProviderException is checked for the two PKCS#11 login codes, and the first
                    // match stops the walk.
                    Throwable currentException = exception;

                    while (currentException != null) {
                        if (currentException instanceof java.security.ProviderException) {
                            Throwable cause = currentException.getCause();
                            if (cause != null && cause.getMessage() != null &&
                                    (cause.getMessage().contains("CKR_USER_NOT_LOGGED_IN") ||
                                            cause.getMessage().contains("CKR_PIN_INCORRECT"))) {
                                isPKCS11AuthError = true;
                                LOG.error("Détection d'erreur d'authentification PKCS11: {}", cause.getMessage());
                                break;
                            }
                        }
                        currentException = currentException.getCause();
                    }

                    // Si erreur d'authentification PKCS11 et pas le dernier essai
                    if (isPKCS11AuthError && attempt < MAX_ATTEMPTS - 1) {
                        // The retry rule is the same as for code 103: only before the last
                        // attempt, with a fresh session.
                        LOG.warn("Redemande du mot de passe après erreur PKCS11 (tentative {} échouée, {} restantes)",
                                attempt + 1, MAX_ATTEMPTS - attempt - 1);

                        // Invalider la session actuelle et redemander le mot de passe
                        AutonomousCallbackHandler.invalidateSession(sessionId);

                        // Redemande du mot de passe avec message informatif
                        sessionId = AutonomousCallbackHandler.reauthenticate(
                                contextName,
                                alias,
                                "❌ Mot de passe incorrect. Veuillez réessayer.",
                                attempt + 1, // tentative suivante
                                MAX_ATTEMPTS
                        );

                        if (sessionId == null) {
                            throw new RuntimeException("Authentification annulée par l'utilisateur");
                        }
                        // sessionId est déjà défini, continuer avec la prochaine tentative

                    } else {
                        // Pas une erreur d'authentification PKCS11 ou dernier essai
                        throw exception;
                    }
                }
            }
        } else {
            // Authentification normale : Windows Certificate Store
            LOG.info("Utilisation du Windows Certificate Store");
            // This path has no retry, so any failure propagates at once. A key must be found at
            // SUBSTANTIAL level, or code 101 is thrown.
            keyStore = certificateManager.loadWindowsKeyStore(
                    AutonomousCallbackHandler.createCallbackHandler(sessionId)
            );

            KeyModel keyModel = certificateManager.findKeyByAssuranceLevel(keyStore, AssuranceLevel.SUBSTANTIAL);
            if (keyModel != null) {
                alias = keyModel.getOwner();
                LOG.info("Nouvel alias pour certificat de niveau HIGH : {}", alias);
            } else {
                LOG.info("Pas de nouveau certificat trouvé");
                throw new TokenException(TokenException.ERROR_CODE_101,
                        "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
            }

            Key recoveredKey = keyStore.getKey(alias, AutonomousCallbackHandler.getPassword(sessionId));
            Certificate keyCertificate = keyStore.getCertificate(alias);
            if (keyCertificate == null) {
                LOG.error("Impossible de récupérer le certificat pour l'alias: {}", alias);
                throw new TokenException(TokenException.ERROR_CODE_101,
                        "Le certificat n'a pas pu être trouvé pour l'alias: " + alias);
            }
            certificate = (X509Certificate) keyCertificate;
            // Extraction du nom à partir du certificat via LocalCertificateUtil
            selectedDisplayName = certificateUtil.extractCertificateName(certificate, alias);
            LOG.info("Nom extrait du certificat: {}", selectedDisplayName);

            KeyDiagnostics.logKeyDetails(recoveredKey, alias);
            KeyDiagnostics.logCompatibilityHints(recoveredKey, alias);

            certificateChain = keyStore.getCertificateChain(alias);
            privateKey = (PrivateKey) recoveredKey;
        }

        // The provider name belongs to the store actually used, either PKCS#11 or the Windows
        // store.
        String provider = keyStore.getProvider().getName();
        return new SigningContext(
                sessionId, alias, selectedDisplayName, level, keyStore,
                privateKey, certificate, certificateChain, provider
        );
    }

}
