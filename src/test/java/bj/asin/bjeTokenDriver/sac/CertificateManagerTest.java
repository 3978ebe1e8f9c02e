package bj.asin.bjeTokenDriver.sac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import bj.asin.bjeTokenDriver.config.AssuranceLevelProperties;
import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import java.io.File;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * CertificateManager sur le token SoftHSM2 et le magasin Windows-MY remplaçants, avec les niveaux
 * de application.properties (pom.xml : SOFTHSM2_CONF, pkcs11.library, bj.windowsmy.file).
 */
@SpringBootTest(classes = CertificateManagerTest.Config.class)
class CertificateManagerTest {

    @Configuration
    @EnableConfigurationProperties
    @Import({CertificateManager.class, AssuranceLevelProperties.class})
    static class Config {
    }

    private static final CallbackHandler NO_PIN = callbacks -> fail("La liste ne doit pas demander le PIN");
    private static final byte[] DATA = "document".getBytes();

    @Autowired
    private CertificateManager certificateManager;

    @BeforeAll
    static void createStandins() throws Exception {
        // Token et magasin neufs, dans le dossier visé par SOFTHSM2_CONF
        String dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
        Process script = new ProcessBuilder("bash", "stubs/make-cert-standins.sh", dir)
                .redirectErrorStream(true).redirectOutput(new File(dir + ".log")).start();
        assertEquals(0, script.waitFor());
    }

    private static CallbackHandler pin(String pin) {
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
    }

    @Test
    void listsTokenAndStoreKeysWithTheirLevelsWithoutPin() throws Exception {
        List<String> keys = certificateManager.listKeys(NO_PIN, null).stream()
                .map(key -> key.getOwner() + ":" + key.getAssuranceLevel()).collect(Collectors.toList());
        assertEquals(List.of("Agent Test HIGH:HIGH", "Agent Test SUBSTANTIAL:SUBSTANTIAL"), keys);
        assertEquals(1, certificateManager.listKeys(NO_PIN, AssuranceLevel.HIGH).size());
    }

    @Test
    void firstPkiCertificateOfALevel() throws Exception {
        assertEquals("Agent Test SUBSTANTIAL",
                certificateManager.getFirstPkiCertificate(NO_PIN, AssuranceLevel.SUBSTANTIAL).getAlias());
        assertNull(certificateManager.getFirstPkiCertificate(NO_PIN, AssuranceLevel.LOW));

        // Chemin SUBSTANTIAL de SigningAuthHelper : clé du magasin par le nom du titulaire, sans mot de passe
        KeyStore store = certificateManager.loadWindowsKeyStore(null);
        KeyModel key = certificateManager.findKeyByAssuranceLevel(store, AssuranceLevel.SUBSTANTIAL);
        assertNotNull(store.getKey(key.getOwner(), new char[0]));
    }

    @Test
    void rightPinLoadsTheHighKeyWhichSigns() throws Exception {
        KeyStore token = certificateManager.loadPkcs11KeyStore(pin("123456"));
        KeyModel key = certificateManager.findKeyByAssuranceLevel(token, AssuranceLevel.HIGH);

        Signature signer = Signature.getInstance("SHA256withRSA", token.getProvider().getName());
        signer.initSign((PrivateKey) token.getKey(key.getOwner(), null));
        signer.update(DATA);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(token.getCertificate(key.getOwner()));
        verifier.update(DATA);
        assertTrue(verifier.verify(signer.sign()));
        assertEquals(2, token.getCertificateChain(key.getOwner()).length);
    }

    @Test
    void wrongPinGivesTheRetriedCodeEvenAfterALogin() throws Exception {
        certificateManager.loadPkcs11KeyStore(pin("123456"));
        TokenException error = assertThrows(TokenException.class,
                () -> certificateManager.loadPkcs11KeyStore(pin("000000")));
        assertEquals(TokenException.ERROR_CODE_103, error.getCode());
    }

    @Test
    void noLibraryGives102() {
        CertificateManager noLibrary = new CertificateManager(new AssuranceLevelProperties(), "/nonexistent/libpkcs11.so");
        TokenException error = assertThrows(TokenException.class, () -> noLibrary.listKeys(NO_PIN, null));
        assertEquals(TokenException.ERROR_CODE_102, error.getCode());
    }
}
