/*
 * Checks that CertificateManager, started in a minimal Spring context, reports
 * TokenException.ERROR_CODE_103 for a wrong PIN even when a login with the right PIN has just
 * succeeded on the same token. Before any test runs, a bash script builds a fresh token and store
 * in the folder that holds the SOFTHSM2_CONF file. Both calls to loadPkcs11KeyStore then run
 * against that token.
 */
package bj.asin.bjeTokenDriver.sac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bj.asin.bjeTokenDriver.config.AssuranceLevelProperties;
import bj.asin.bjeTokenDriver.exceptions.TokenException;

import java.io.File;
import java.nio.file.Paths;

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
 * CertificateManager sur le token SoftHSM2 remplaçant (pom.xml : SOFTHSM2_CONF, pkcs11.library) : un PIN faux
 * après une connexion réussie.
 */
@SpringBootTest(classes = CertificateManagerTest.Config.class)
class CertificateManagerTest {

    /**
     * The context holds only these two beans plus configuration-property binding, so the rest of
     * the application never starts here.
     */
    @Configuration
    @EnableConfigurationProperties
    @Import({CertificateManager.class, AssuranceLevelProperties.class})
    static class Config {
    }

    @Autowired
    private CertificateManager certificateManager;

    @BeforeAll
    static void createStandins() throws Exception {
        // Token et magasin neufs, dans le dossier visé par SOFTHSM2_CONF
        String dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
        // Script output and errors go together into a log file named after the folder. A non-zero
        // exit code fails the class before any test runs.
        Process script = new ProcessBuilder("bash", "stubs/make-cert-standins.sh", dir)
                .redirectErrorStream(true).redirectOutput(new File(dir + ".log")).start();
        assertEquals(0, script.waitFor());
    }

    private static CallbackHandler pin(String pin) {
        // Only the first callback is filled, and it is cast to PasswordCallback, so any other
        // callback type in that slot throws ClassCastException.
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
    }

    @Test
    void wrongPinGivesTheRetriedCodeEvenAfterALogin() throws Exception {
        certificateManager.loadPkcs11KeyStore(pin("123456"));
        TokenException error = assertThrows(TokenException.class,
                () -> certificateManager.loadPkcs11KeyStore(pin("000000")));
        assertEquals(TokenException.ERROR_CODE_103, error.getCode());
    }
}
