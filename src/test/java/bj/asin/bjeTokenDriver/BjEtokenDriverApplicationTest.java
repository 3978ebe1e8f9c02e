/*
 * Boots the whole Spring application on a random port against an in-memory H2 database and drives
 * it over HTTP and through its Swing windows. The static block has to run before the context
 * starts, so that services read the test user.home and AWT is not headless. Each test seeds data
 * through the autowired services, opens a window, acts on it with SwingTestSupport, and checks the
 * outcome through the same services and Preferences.
 */
package bj.asin.bjeTokenDriver;

import static bj.asin.bjeTokenDriver.SwingTestSupport.button;
import static bj.asin.bjeTokenDriver.SwingTestSupport.find;
import static bj.asin.bjeTokenDriver.SwingTestSupport.onEdt;
import static bj.asin.bjeTokenDriver.SwingTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.windows.AboutFrame;
import bj.asin.bjeTokenDriver.windows.HistoryViewerDialog;

import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Démarrage du contexte Spring complet de l'application : API d'information et fenêtre Paramètre.
 * Base H2 en mémoire, dossier personnel et serveur eToken détournés : rien n'est écrit chez l'utilisateur.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:demarrage;DB_CLOSE_DELAY=-1",
        "etoken.server.url=https://localhost:9",
        "etoken.sync.enabled=false"
})
class BjEtokenDriverApplicationTest {

    static {
        // Les services lisent user.home (base, trousseau, identifiant machine) : dossier de test
        System.setProperty("user.home", Paths.get("target", "test-home").toAbsolutePath().toString());
        // Comme BjEtokenDriverApplication.main (headless(false)) : la fenêtre Paramètre s'affiche
        System.setProperty("java.awt.headless", "false");
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ConsentService consentService;
    @Autowired
    Preferences preferences;
    @Autowired
    SignatureHistoryService historyService;

    // The raw JSON body is compared, so a change in field order, an added field or a new default
    // version breaks this test.
    @Test
    void contexteDemarreEtRepondSurInfo() {
        // Version porte ses valeurs par défaut : on lit le JSON lui-même
        assertEquals("{\"version\":\"1.3.4\",\"versionCode\":1}", rest.getForObject("/info", String.class));
    }

    /** Double-clic : dialogue d'édition (modal), statut choisi, Enregistrer, puis message de succès. */
    private static void editFirstRow(JTable table, String status) throws Exception {
        // The click is queued with invokeLater because invokeAndWait would not return while the
        // modal edit dialog is open; the test thread polls for the dialog instead.
        SwingUtilities.invokeLater(() -> {
            table.setRowSelectionInterval(0, 0);
            // A synthetic MOUSE_CLICKED event with click count 2 at (5,5) acts as a double-click
            // on the selected first row.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        });
        Dialog edit = waitForDialog("Modifier la permission");
        SwingUtilities.invokeLater(() -> {
            // The first combo box found in the dialog is taken to be the status selector.
            find(edit, JComboBox.class, box -> true).setSelectedItem(status);
            button(edit, "Enregistrer").doClick();
        });
        // The method waits for the success message before returning, so the caller's assertions
        // run only after saving has finished.
        Dialog success = waitForDialog("Succès");
        onEdt(() -> button(success, "OK").doClick());
    }

    @Test
    void fenetreParametreListeEtModifieLesSitesPuisEnregistreLesJours() throws Exception {
        consentService.recordDecision("site-liste.example", true, 60);
        // The key is removed first so that the final getInt check can only read 12 if the frame's
        // save wrote it.
        preferences.remove("day_bjetoken_certificate_alert");
        AboutFrame frame = new AboutFrame(preferences);
        JTable table = find(frame, JTable.class, t -> true);
        assertEquals("site-liste.example", table.getValueAt(0, 0));

        editFirstRow(table, "Bloqué");
        assertFalse(consentService.checkConsent("site-liste.example").isApproved());
        // Site bloqué remis à « Demander consentement » : le consentement est redemandé
        editFirstRow(table, "Demander consentement");
        assertTrue(consentService.checkConsent("site-liste.example").isConsentRequired());

        // The first text field found in the frame is assumed to hold the alert day count.
        onEdt(() -> {
            find(frame, JTextField.class, field -> true).setText("12");
            button(frame, "Enregistrer").doClick();
            frame.dispose();
        });
        assertEquals(12, preferences.getInt("day_bjetoken_certificate_alert", 0));
    }

    private void signature(String document, LocalDateTime date) {
        // Only the signature date differs between rows; the site, level, type and success flag are
        // fixed.
        SignatureHistory history = new SignatureHistory("site-date.example", document, AssuranceLevel.LOW, SignType.IMAGE, "s1", "Jean", "127.0.0.1", true);
        history.setSignatureDate(date);
        historyService.record(history);
    }

    @Test
    void historiqueTrieLaColonneDateDansLOrdreChronologique() throws Exception {
        signature("decembre.pdf", LocalDateTime.of(2025, 12, 15, 10, 0));
        signature("janvier.pdf", LocalDateTime.of(2026, 1, 2, 10, 0));
        // A one-element array lets the lambda build the dialog on the event thread and hand it
        // back to the test.
        HistoryViewerDialog[] dialog = new HistoryViewerDialog[1];
        onEdt(() -> dialog[0] = new HistoryViewerDialog());
        JTable table = find(dialog[0], JTable.class, t -> true);
        // The first toggle sorts column 0 ascending. The test expects December 2025 before January
        // 2026, so the sort must compare dates and not the dd/MM/yyyy text, where 02/01 would come
        // first.
        onEdt(() -> table.getRowSorter().toggleSortOrder(0));
        assertEquals("15/12/2025 10:00", table.getValueAt(0, 0));
        assertEquals("02/01/2026 10:00", table.getValueAt(1, 0));
        onEdt(dialog[0]::dispose);
    }
}
