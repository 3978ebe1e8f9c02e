/*
 * Derives a display name from an X.509 certificate and checks that a private key can actually
 * sign. extractCertificateName returns the alias when the certificate or subject is missing or an
 * error occurs. Otherwise it prefers the subject CN found by extractCommonName and falls back to
 * the whole subject DN without double quotes. validateKeyWithTestSignature signs a fixed UTF-8
 * string with an algorithm chosen from the key type and rethrows failures. PKCS#11 not-logged-in
 * or wrong-PIN errors become an exception whose message reports an incorrect password.
 */
package bj.asin.bjeTokenDriver.utils;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCertificateUtil {

    private static final Logger log = LoggerFactory.getLogger(LocalCertificateUtil.class);

    public String extractCertificateName(X509Certificate certificate, String keyAlias) {
        if (certificate == null) {
            log.warn("Certificat null pour l'alias: {}, utilisation de l'alias comme nom", keyAlias);
            return keyAlias;
        }

        try {
            X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
            if (subjectX500Principal == null) {
                log.warn("SubjectDN null pour l'alias: {}, utilisation de l'alias comme nom", keyAlias);
                return keyAlias;
            }

            // getName() returns the RFC 2253 form, e.g. "CN=Signer,O=Org,C=BJ", which
            // extractCommonName reduces to "Signer".
            String subjectDN = subjectX500Principal.getName();
            log.debug("Subject DN complet: {}", subjectDN);

            // Extraire le Common Name du DN
            String commonName = extractCommonName(subjectDN);

            if (commonName != null && !commonName.isEmpty()) {
                // Nettoyer et retourner le CN
                String cleanName = commonName.replaceAll("\"", "");
                log.debug("CN extrait: {}", cleanName);
                return cleanName;
            }

            // Si pas de CN trouvé, retourner le DN complet nettoyé
            String cleanDN = subjectDN.replaceAll("\"", "");
            log.debug("CN non trouvé, utilisation du DN complet: {}", cleanDN);
            return cleanDN;

        } catch (Exception e) {
            log.error("Erreur lors de l'extraction du nom du certificat pour l'alias: {}", keyAlias, e);
            return keyAlias;
        }
    }

    public String extractCommonName(String dn) {
        if (dn == null || dn.isEmpty()) {
            return null;
        }

        // Pattern pour extraire le Common Name
        // Cherche "CN=" suivi de tout jusqu'à la prochaine virgule ou fin de chaîne
        Pattern cnPattern = Pattern.compile("CN=([^,]+)", Pattern.CASE_INSENSITIVE);
        // The pattern is case-insensitive and the first match wins, e.g. "cn=Signer ,O=Org" gives
        // "Signer" after trim; no match or a null or empty DN gives null.
        Matcher matcher = cnPattern.matcher(dn);

        if (matcher.find()) {
            String cn = matcher.group(1).trim();
            // Supprimer les guillemets si présents
            cn = cn.replaceAll("^\"|\"$", "");
            return cn;
        }

        return null;
    }

    @SneakyThrows
    public void validateKeyWithTestSignature(PrivateKey privateKey) {
        try {
            // Test avec des données fictives
            byte[] testData = "password-validation-test".getBytes(StandardCharsets.UTF_8);

            // Déterminer l'algorithme de signature selon le type de clé
            String keyAlgorithm = privateKey.getAlgorithm();
            String signatureAlgorithm;

            // RSA selects SHA256withRSA and EC or ECDSA selects SHA256withECDSA; any other key
            // algorithm still tries SHA256withRSA after a warning.
            if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
                signatureAlgorithm = "SHA256withRSA";
            } else if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
                signatureAlgorithm = "SHA256withECDSA";
            } else {
                // Algorithme par défaut
                signatureAlgorithm = "SHA256withRSA";
                log.warn("Algorithme inconnu: {}, utilisation de SHA256withRSA par défaut", keyAlgorithm);
            }

            // Créer l'instance de signature
            Signature signature = Signature.getInstance(signatureAlgorithm);
            // initSign and sign are where a token that is not logged in or has a wrong PIN fails;
            // the signature bytes are discarded because only success matters.
            signature.initSign(privateKey);
            signature.update(testData);

            // Tentative de signature
            byte[] signatureBytes = signature.sign();

            // Si on arrive ici, la signature a réussi
            log.debug("Signature de test réussie ({} bytes)", signatureBytes.length);

        } catch (ProviderException e) {
            e.printStackTrace();
            // Gestion spécifique des erreurs PKCS11
            Throwable cause = e.getCause();
            // Only the cause's message is searched for the two PKCS#11 codes; a match is rethrown
            // as a plain Exception that wraps the original, otherwise the ProviderException itself
            // is rethrown.
            if (cause != null && cause.getMessage() != null) {
                if (cause.getMessage().contains("CKR_USER_NOT_LOGGED_IN") ||
                        cause.getMessage().contains("CKR_PIN_INCORRECT")) {
                    log.error("Erreur d'authentification PKCS11: {}", cause.getMessage());
                    throw new Exception("Mot de passe incorrect: " + cause.getMessage(), e);
                }
            }
            throw e;
        } catch (Exception e) {
            // Other failures, such as an unknown algorithm or an invalid key, are logged and
            // rethrown unchanged; the Exception created in the sibling catch above does not pass
            // through here.
            log.error("Erreur lors de la validation du mot de passe: {}", e.getMessage());
            throw e;
        }
    }
}
