/*
 * Tests the consent dialog from a thread other than the Swing one, as a web request would call it.
 * Each test calls showConsentDialog through supplyAsync on the common pool and waits for the
 * dialog by its title. It then acts on it on the event thread and waits up to 10 seconds for the
 * result. Blocking gives blocked and not approved. The end of the countdown and closing the window
 * both give neither approved nor blocked.
 */
package bj.asin.bjeTokenDriver.windows;

import static bj.asin.bjeTokenDriver.SwingTestSupport.button;
import static bj.asin.bjeTokenDriver.SwingTestSupport.onEdt;
import static bj.asin.bjeTokenDriver.SwingTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.windows.ConsentDialog.ConsentResult;

import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dialogue de consentement appelé comme depuis une requête web (hors thread Swing).
 * Nécessite un affichage : lancer sous xvfb-run.
 */
class ConsentDialogTest {

    @BeforeAll
    static void display() {
        // Must run before anything in this JVM first uses the AWT toolkit, or the dialog cannot be
        // shown.
        System.setProperty("java.awt.headless", "false");
    }

    private CompletableFuture<ConsentResult> ask() {
        // The third argument sets the countdown. finDuCompteARebours lowers remainingSeconds to 2
        // instead of waiting this out.
        return CompletableFuture.supplyAsync(
                () -> ConsentDialog.showConsentDialog("site-a.example", "contrat.pdf", 60));
    }

    private ConsentDialog shown() throws InterruptedException {
        // waitForDialog finds the window by its title. The cast fails if a dialog of another class
        // has that title.
        return (ConsentDialog) waitForDialog("Demande de consentement");
    }

    @Test
    void bloquer() throws Exception {
        CompletableFuture<ConsentResult> answer = ask();
        ConsentDialog dialog = shown();
        // The click runs on the event thread, since Swing components must only be touched there.
        onEdt(() -> button(dialog, "Bloquer").doClick());
        ConsentResult result = answer.get(10, TimeUnit.SECONDS);
        assertTrue(result.isBlocked());
        assertFalse(result.isApproved());
    }

    @Test
    void finDuCompteARebours() throws Exception {
        CompletableFuture<ConsentResult> answer = ask();
        ConsentDialog dialog = shown();
        // With 2 seconds left, the countdown ends well inside the 10 second wait. remainingSeconds
        // is then expected to have reached 0.
        onEdt(() -> dialog.remainingSeconds = 2);
        ConsentResult result = answer.get(10, TimeUnit.SECONDS);
        assertFalse(result.isApproved());
        assertFalse(result.isBlocked());
        assertEquals(0, dialog.remainingSeconds);
    }

    @Test
    void fermerLaFenetreRefuse() throws Exception {
        CompletableFuture<ConsentResult> answer = ask();
        ConsentDialog dialog = shown();
        // WINDOW_CLOSING is what the window's close button sends, so this tests that closing
        // counts as a refusal, not a block.
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        ConsentResult result = answer.get(10, TimeUnit.SECONDS);
        assertFalse(result.isApproved());
        assertFalse(result.isBlocked());
    }
}
