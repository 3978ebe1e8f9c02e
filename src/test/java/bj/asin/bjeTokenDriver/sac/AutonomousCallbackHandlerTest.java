/*
 * Tests the static PIN session cache of AutonomousCallbackHandler: creating sessions, answering
 * callbacks from them, purging expired ones and cancelling the PIN prompt. Sessions live in a
 * shared static map, so each test ends them all afterwards. The HIGH level opens a modal PIN
 * prompt, so it runs on another thread while the test thread finds the dialog and clicks it.
 */
package bj.asin.bjeTokenDriver.sac;

import static bj.asin.bjeTokenDriver.SwingTestSupport.button;
import static bj.asin.bjeTokenDriver.SwingTestSupport.onEdt;
import static bj.asin.bjeTokenDriver.SwingTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import java.awt.Dialog;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sessions d'authentification (cache des PIN). Le cas HIGH ouvre PasswordPrompt : lancer sous xvfb-run.
 */
class AutonomousCallbackHandlerTest {

    @BeforeAll
    static void display() {
        System.setProperty("java.awt.headless", "false");
    }

    @AfterEach
    void clear() {
        AutonomousCallbackHandler.endAllSessions();
    }

    private static CompletableFuture<String> askPin(String commonName) {
        return CompletableFuture.supplyAsync(
                () -> AutonomousCallbackHandler.createSession("Token PKCS11", AssuranceLevel.HIGH, commonName));
    }

    @Test
    void sessionSansPinRepondAuxCallbacks() throws Exception {
        // The LOW level needs no PIN, so the session is created at once with an empty password.
        String key = AutonomousCallbackHandler.createSession("Magasin Windows", AssuranceLevel.LOW, "CN=Test 1");

        // The key joins the OS user name and the common name, with = and spaces turned into
        // underscores: CN=Test 1 gives CN_Test_1.
        assertEquals(System.getProperty("user.name") + "_CN_Test_1", key);
        assertEquals(key, AutonomousCallbackHandler.hasValidSession("CN=Test 1"));
        assertArrayEquals(new char[0], AutonomousCallbackHandler.getPassword(key));

        PasswordCallback pin = new PasswordCallback("PIN", false);
        NameCallback name = new NameCallback("Nom");
        // A single handler answers both callbacks, giving the empty PIN and the fixed name user.
        AutonomousCallbackHandler.createCallbackHandler(key).handle(new Callback[]{pin, name});
        assertArrayEquals(new char[0], pin.getPassword());
        assertEquals("user", name.getName());
        // Any other callback type is rejected with UnsupportedCallbackException.
        assertThrows(UnsupportedCallbackException.class, () -> AutonomousCallbackHandler.createCallbackHandler(key)
                .handle(new Callback[]{new TextOutputCallback(TextOutputCallback.INFORMATION, "x")}));
    }

    @Test
    void sessionExpireeEstPurgee() {
        String key = "test_expiree";
        // The third argument is set one millisecond in the past, so the session is already stale
        // when it is used.
        AutonomousCallbackHandler.SESSIONS.put(key, new CachedSession("1234".toCharArray(), "ctx", System.currentTimeMillis() - 1));
        // Using a stale session fails with IOException and removes it from the map.
        assertThrows(IOException.class, () -> AutonomousCallbackHandler.createCallbackHandler(key)
                .handle(new Callback[]{new PasswordCallback("PIN", false)}));
        assertFalse(AutonomousCallbackHandler.SESSIONS.containsKey(key));

        AutonomousCallbackHandler.SESSIONS.put(key, new CachedSession("1234".toCharArray(), "ctx", System.currentTimeMillis() - 1));
        // Listing keys and getPassword also skip a stale session, returning an empty list and
        // null.
        assertTrue(AutonomousCallbackHandler.listSessionKeys().isEmpty());
        assertNull(AutonomousCallbackHandler.getPassword(key));
    }

    @Test
    void pinAnnuleOuTentativesEpuisees() throws Exception {
        // This runs off the test thread because the HIGH prompt blocks until it is answered.
        CompletableFuture<String> answer = askPin("CN=Annule");
        Dialog dialog = waitForDialog("Niveau HIGH");
        onEdt(() -> button(dialog, "Annuler").doClick());
        // Cancelling the prompt yields a null key and stores no session for that name.
        assertNull(answer.get(10, TimeUnit.SECONDS));
        assertNull(AutonomousCallbackHandler.hasValidSession("CN=Annule"));

        // The two trailing 3s model exhausted attempts, for which reauthenticate returns null
        // directly on the test thread.
        assertNull(AutonomousCallbackHandler.reauthenticate("Token PKCS11", "CN=Annule", "PIN incorrect", 3, 3));
    }
}
