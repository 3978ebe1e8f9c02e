/*
 * Serves the private-key entries of a PKCS12 file, named by a system property, as a read-only
 * KeyStore keyed by friendly name. engineLoad refills the shared map and the lookups read it.
 */
package bj.asin.stubs.windowsmy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * REMPLAÇANT (stand-in) du magasin "Windows-MY" : lecture seule des clés d'un fichier PKCS12
 * (propriété système bj.windowsmy.file, mot de passe bj.windowsmy.password, "changeit" par
 * défaut). Comme sous Windows, l'alias est le nom convivial (casse conservée) et le mot de passe
 * passé à getKey est ignoré : le magasin est protégé par la session de l'utilisateur.
 */
public class WindowsMyKeyStore extends KeyStoreSpi {

    private static final String FRIENDLY_NAME = "1.2.840.113549.1.9.20";

    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        entries.clear();
        String file = System.getProperty("bj.windowsmy.file");
        if (file == null) {
            // Pas de fichier : magasin vide, comme un poste sans certificat
            return;
        }
        char[] filePassword = System.getProperty("bj.windowsmy.password", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(in, filePassword);
            KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(filePassword);
            for (String alias : Collections.list(p12.aliases())) {
                // Entries without a private key are dropped, while SunMSCAPI also lists the
                // store's plain certificates as certificate entries.
                if (p12.isKeyEntry(alias)) {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) p12.getEntry(alias, protection);
                    String name = entry.getAttributes().stream()
                            .filter(attribute -> FRIENDLY_NAME.equals(attribute.getName()))
                            .map(KeyStore.Entry.Attribute::getValue)
                            .findFirst().orElse(alias);
                    entries.put(name, entry);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Lecture du magasin Windows-MY remplaçant impossible: " + file, e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.getCertificate();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return entries.containsKey(alias) ? new Date() : null;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return entries.entrySet().stream()
                .filter(entry -> entry.getValue().getCertificate().equals(cert))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * SunMSCAPI can add and delete entries in the Windows store; each write here throws.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("Magasin remplaçant en lecture seule");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("Magasin remplaçant en lecture seule");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("Magasin remplaçant en lecture seule");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("Magasin remplaçant en lecture seule");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Magasin remplaçant en lecture seule");
    }
}
