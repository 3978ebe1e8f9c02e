package bj.asin.bjeTokenDriver.sac;

import bj.asin.bjeTokenDriver.config.AssuranceLevelProperties;
import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.utils.LocalCertificateUtil;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Clés de l'utilisateur : token USB (PKCS#11, par le fournisseur SunPKCS11 du JDK et la
 * bibliothèque du réglage pkcs11.library) et magasin Windows ("Windows-MY"). Chaque certificat est
 * classé en niveau d'assurance par les OID de sa politique (extension certificatePolicies), comparés
 * aux listes assurance-level.* ; un certificat qu'aucune liste ne classe n'est pas un certificat PKI.
 */
@Service
public class CertificateManager
{
    private static final Logger LOG = LoggerFactory.getLogger(CertificateManager.class);

    private static final LocalCertificateUtil CERTIFICATE_UTIL = new LocalCertificateUtil();

    private final AssuranceLevelProperties assuranceLevelProperties;
    private final String pkcs11Library;

    /**
     * Un seul fournisseur par bibliothèque : il suit le retrait et le retour du token
     */
    private AuthProvider pkcs11Provider;

    public CertificateManager(AssuranceLevelProperties assuranceLevelProperties,
                              @Value("${pkcs11.library}") String pkcs11Library)
    {
        this.assuranceLevelProperties = assuranceLevelProperties;
        this.pkcs11Library = pkcs11Library;
    }

    /**
     * Clés PKI du token puis du magasin Windows, du niveau demandé (toutes si level est null).
     * Aucune connexion au token : le PIN n'est ni demandé ni compté comme essai manqué.
     */
    public List<KeyModel> listKeys(CallbackHandler handler, AssuranceLevel level) throws TokenException
    {
        List<KeyModel> keys = new ArrayList<>(tokenKeys());
        keys.addAll(keyModels(keyEntries(loadWindowsKeyStore(handler))));
        return keys.stream()
                .filter(key -> level == null || key.getAssuranceLevel() == level)
                .collect(Collectors.toList());
    }

    /**
     * Premier certificat PKI du niveau demandé, ou null
     */
    public KeyModel getFirstPkiCertificate(CallbackHandler handler, AssuranceLevel level) throws TokenException
    {
        List<KeyModel> keys = listKeys(handler, level);
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * Tous les certificats PKI disponibles ; un magasin absent est seulement journalisé
     */
    public Collection<KeyModel> getCertificates()
    {
        List<KeyModel> keys = new ArrayList<>();
        try
        {
            keys.addAll(tokenKeys());
        }
        catch (TokenException | RuntimeException e)
        {
            LOG.warn("Certificats du token PKCS#11 indisponibles : {}", e.getMessage());
        }
        try
        {
            keys.addAll(keyModels(keyEntries(loadWindowsKeyStore(null))));
        }
        catch (TokenException | RuntimeException e)
        {
            LOG.warn("Certificats du magasin Windows indisponibles : {}", e.getMessage());
        }
        return keys;
    }

    /**
     * Ouvre le token avec le PIN fourni par le handler (PasswordCallback). Codes : 102 pas de
     * bibliothèque PKCS#11, 103 PIN incorrect, 108 token verrouillé, 101 autre échec ;
     * ProviderException si aucun token n'est connecté.
     */
    public KeyStore loadPkcs11KeyStore(CallbackHandler handler) throws TokenException
    {
        AuthProvider provider = pkcs11Provider();
        KeyStore keyStore;
        try
        {
            keyStore = KeyStore.getInstance("PKCS11", provider);
        }
        catch (KeyStoreException e)
        {
            throw new ProviderException("Token non connecté", e);
        }
        try
        {
            // Une connexion encore ouverte accepterait n'importe quel PIN : on la ferme d'abord
            provider.logout();
            keyStore.load(() -> new KeyStore.CallbackHandlerProtection(handler));
            LOG.info("Token PKCS#11 ouvert ({} clé(s))", keyStore.size());
            return keyStore;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw loginError(e);
        }
    }

    /**
     * Magasin de certificats de l'utilisateur Windows ; il est protégé par la session Windows, le
     * handler n'est donc pas interrogé. Code 105 si le magasin est indisponible.
     */
    public KeyStore loadWindowsKeyStore(CallbackHandler handler) throws TokenException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);
            return keyStore;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new TokenException(TokenException.ERROR_CODE_105,
                    "Magasin de certificats Windows indisponible : " + e.getMessage());
        }
    }

    /**
     * Première clé PKI du magasin au niveau demandé (tout niveau PKI si level est null), ou null
     */
    public KeyModel findFirstPkiCertificate(KeyStore keyStore, AssuranceLevel level)
    {
        return keyModels(keyEntries(keyStore)).stream()
                .filter(key -> level == null || key.getAssuranceLevel() == level)
                .findFirst()
                .orElse(null);
    }

    /**
     * Clé du magasin au niveau demandé, ou null
     */
    public KeyModel findKeyByAssuranceLevel(KeyStore keyStore, AssuranceLevel level)
    {
        return findFirstPkiCertificate(keyStore, level);
    }

    private List<KeyModel> tokenKeys() throws TokenException
    {
        // Le fournisseur initialise la bibliothèque avant la lecture directe
        pkcs11Provider();
        try
        {
            return keyModels(TokenCertificateReader.readCertificates(pkcs11Library));
        }
        catch (GeneralSecurityException e)
        {
            throw new TokenException(TokenException.ERROR_CODE_101,
                    "Lecture des certificats du token impossible : " + e.getMessage());
        }
    }

    private synchronized AuthProvider pkcs11Provider() throws TokenException
    {
        if (pkcs11Provider == null)
        {
            if (pkcs11Library == null || !new File(pkcs11Library).isFile())
            {
                throw new TokenException(TokenException.ERROR_CODE_102,
                        "Bibliothèque PKCS#11 introuvable : " + pkcs11Library);
            }
            try
            {
                pkcs11Provider = (AuthProvider) Security.getProvider("SunPKCS11").configure(
                        "--name=BJeToken\nlibrary=\"" + pkcs11Library.replace('\\', '/') + "\"\n");
            }
            catch (RuntimeException e)
            {
                throw new TokenException(TokenException.ERROR_CODE_102,
                        "Bibliothèque PKCS#11 non chargée : " + e.getMessage());
            }
            // SignDoc retrouve le fournisseur par son nom
            Security.addProvider(pkcs11Provider);
            LOG.info("Fournisseur {} configuré avec {}", pkcs11Provider.getName(), pkcs11Library);
        }
        return pkcs11Provider;
    }

    private static TokenException loginError(Exception e)
    {
        boolean failedLogin = false;
        for (Throwable cause = e; cause != null; cause = cause.getCause())
        {
            if (String.valueOf(cause.getMessage()).contains("CKR_PIN_LOCKED"))
            {
                return new TokenException(TokenException.ERROR_CODE_108, "Token verrouillé");
            }
            failedLogin |= cause instanceof FailedLoginException;
        }
        if (failedLogin)
        {
            return new TokenException(TokenException.ERROR_CODE_103, "Mot de passe du token incorrect");
        }
        return new TokenException(TokenException.ERROR_CODE_101, "Ouverture du token impossible : " + e.getMessage());
    }

    private static Map<String, X509Certificate> keyEntries(KeyStore keyStore)
    {
        Map<String, X509Certificate> entries = new LinkedHashMap<>();
        if (keyStore == null)
        {
            return entries;
        }
        try
        {
            for (String alias : Collections.list(keyStore.aliases()))
            {
                Certificate certificate = keyStore.getCertificate(alias);
                if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate)
                {
                    entries.put(alias, (X509Certificate) certificate);
                }
            }
        }
        catch (KeyStoreException e)
        {
            // Seulement pour un magasin non chargé
            throw new IllegalStateException(e);
        }
        return entries;
    }

    private List<KeyModel> keyModels(Map<String, X509Certificate> certificates)
    {
        List<KeyModel> keys = new ArrayList<>();
        certificates.forEach((alias, certificate) -> {
            AssuranceLevel level = assuranceLevel(certificate);
            if (level != null)
            {
                keys.add(KeyModel.builder()
                        .alias(alias)
                        .owner(CERTIFICATE_UTIL.extractCertificateName(certificate, alias))
                        .assuranceLevel(level)
                        .build());
            }
        });
        return keys;
    }

    /**
     * Niveau le plus haut dont la liste contient un OID de politique du certificat, ou null
     */
    private AssuranceLevel assuranceLevel(X509Certificate certificate)
    {
        List<String> policies = new ArrayList<>();
        byte[] extension = certificate.getExtensionValue(Extension.certificatePolicies.getId());
        if (extension != null)
        {
            try
            {
                for (PolicyInformation policy : CertificatePolicies.getInstance(
                        JcaX509ExtensionUtils.parseExtensionValue(extension)).getPolicyInformation())
                {
                    policies.add(policy.getPolicyIdentifier().getId());
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                LOG.warn("Politique illisible pour {} : {}", certificate.getSubjectX500Principal(), e.getMessage());
            }
        }
        if (policies.stream().anyMatch(assuranceLevelProperties::isHighLevel))
        {
            return AssuranceLevel.HIGH;
        }
        if (policies.stream().anyMatch(assuranceLevelProperties::isSubstantialLevel))
        {
            return AssuranceLevel.SUBSTANTIAL;
        }
        if (policies.stream().anyMatch(assuranceLevelProperties::isLowLevel))
        {
            return AssuranceLevel.LOW;
        }
        return null;
    }
}
