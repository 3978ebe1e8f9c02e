/*
 * Modal dialog asking whether a site may sign a document, with a choice of how long the permission
 * lasts. showConsentDialog builds the dialog on the Swing thread and blocks until it is disposed,
 * then returns the result field. Each of the three buttons goes through close, which stops the
 * one-second countdown timer, stores the decision and disposes the dialog. The result starts as a
 * refusal, so a dialog disposed without a decision reports a refusal.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicButtonUI;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogue modal demandant à l'utilisateur s'il autorise un site à signer un document.
 * Sans réponse avant la fin du compte à rebours, la demande est refusée.
 */
public class ConsentDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(ConsentDialog.class);

    /** Délai de réponse en secondes */
    static final int TIMEOUT_SECONDS = 60;

    /**
     * These labels and DURATION_MINUTES are matched by index, so both arrays must keep the same
     * order and length.
     */
    private static final String[] DURATION_LABELS = {
            "Cette fois seulement", "5 minutes", "15 minutes", "30 minutes", "1 heure",
            "4 heures", "1 jour", "1 semaine", "Sans limite"
    };
    // Minutes correspondant à DURATION_LABELS (0 = demander à chaque fois, -1 = sans limite)
    private static final int[] DURATION_MINUTES = {0, 5, 15, 30, 60, 240, 1440, 10080, -1};

    private final String domain;
    private ConsentResult result = new ConsentResult(false, false, null);

    int remainingSeconds = TIMEOUT_SECONDS;
    Timer countdownTimer;
    private JLabel countdownLabel;
    JComboBox<String> durationBox;

    ConsentDialog(String domain, String documentName, Integer durationMinutes) {
        // Modal with no owner, so setVisible blocks until the dialog is disposed.
        super((Frame) null, "Demande de consentement - BJ e-Token Driver", true);
        this.domain = domain;

        // The close box does not hide the dialog by itself; closing is left to the listener added
        // next.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new ConsentDialogCloseListener(this));
        setAlwaysOnTop(true);

        URL iconUrl = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
        if (iconUrl != null) {
            // Without the image resource, the dialog keeps its default icon.
            setIconImage(new ImageIcon(iconUrl).getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH));
        }

        JPanel infoPanel = new JPanel(new GridLayout(0, 1, 5, 5));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));
        infoPanel.add(new JLabel("Le site suivant demande à signer un document avec votre certificat :"));
        JLabel domainLabel = new JLabel(domain);
        domainLabel.setFont(domainLabel.getFont().deriveFont(Font.BOLD, 14f));
        infoPanel.add(domainLabel);
        infoPanel.add(new JLabel("Document : " + (documentName != null ? documentName : "Document sans nom")));

        JPanel durationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        durationPanel.add(new JLabel("Autoriser pendant : "));
        durationBox = new JComboBox<>(DURATION_LABELS);
        // Preselects the entry matching the requested duration, or one hour otherwise.
        durationBox.setSelectedIndex(durationIndex(durationMinutes));
        durationPanel.add(durationBox);
        infoPanel.add(durationPanel);

        countdownLabel = new JLabel();
        countdownLabel.setForeground(new Color(150, 0, 0));
        updateCountdownLabel();
        infoPanel.add(countdownLabel);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(createButton("Autoriser", new Color(0, 150, 0), () -> approve()));
        buttonPanel.add(createButton("Refuser", new Color(120, 120, 120), () -> handleDecision("Refusé par l'utilisateur")));
        buttonPanel.add(createButton("Bloquer", new Color(200, 0, 0), () -> block()));

        setLayout(new BorderLayout());
        add(infoPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setResizable(false);
        setLocationRelativeTo(null);

        // Ticks every 1000 ms on the Swing thread and starts in the constructor, so the countdown
        // runs from before the dialog is shown.
        countdownTimer = new Timer(1000, new TimeoutTickListener(this));
        countdownTimer.start();
    }

    /**
     * Affiche le dialogue et attend la réponse. À appeler hors du thread Swing (requête web),
     * comme PasswordPrompt.
     *
     * @return la réponse, ou null si le dialogue n'a pas pu s'afficher
     */
    public static ConsentResult showConsentDialog(String domain, String documentName, Integer durationMinutes) {
        AtomicReference<ConsentResult> answer = new AtomicReference<>(null);
        try {
            // invokeAndWait builds and shows the dialog on the Swing thread while the calling
            // thread waits; because the dialog is modal, setVisible returns only after it is
            // disposed.
            SwingUtilities.invokeAndWait(() -> {
                ConsentDialog dialog = new ConsentDialog(domain, documentName, durationMinutes);
                dialog.toFront();
                // Bloque jusqu'à la décision (bouton, fermeture ou fin du délai)
                dialog.setVisible(true);
                answer.set(dialog.result);
            });
        } catch (Exception e) {
            // If showing fails, answer stays null, so callers must tell null apart from a refusal.
            logger.error("Impossible d'afficher la demande de consentement pour {}", domain, e);
        }
        return answer.get();
    }

    /**
     * Refus (bouton Refuser, fermeture de la fenêtre ou fin du délai).
     */
    void handleDecision(String reason) {
        logger.info("Consentement refusé pour {}: {}", domain, reason);
        // A refusal is neither approved nor blocked and carries no duration.
        close(new ConsentResult(false, false, null));
    }

    void updateCountdownLabel() {
        countdownLabel.setText("Refus automatique dans " + remainingSeconds + " s");
    }

    private void approve() {
        // The selected index maps to minutes: "15 minutes" at index 2 gives 15, "Cette fois
        // seulement" gives 0 and "Sans limite" gives -1.
        Integer duration = DURATION_MINUTES[durationBox.getSelectedIndex()];
        logger.info("Consentement accordé pour {} ({} minutes)", domain, duration);
        close(new ConsentResult(true, false, duration));
    }

    private void block() {
        logger.info("Site bloqué par l'utilisateur: {}", domain);
        close(new ConsentResult(false, true, null));
    }

    private void close(ConsentResult decision) {
        // The timer is stopped first so that no tick acts after the decision, and result is set
        // before dispose so the waiting setVisible call sees it.
        countdownTimer.stop();
        result = decision;
        dispose();
    }

    private JButton createButton(String text, Color color, Runnable action) {
        JButton button = coloredButton(text, color, 16, action);
        button.addMouseListener(new ConsentDialogHoverListener(this, button, color));
        return button;
    }

    // Bouton coloré des fenêtres de consentement ; chaque fenêtre y ajoute son survol
    static JButton coloredButton(String text, Color color, int padding, Runnable action) {
        JButton button = new JButton(text);
        button.setBackground(color);
        button.setForeground(Color.WHITE);
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setUI(new BasicButtonUI());
        // padding sets the horizontal inner space: 16 in this dialog, 12 in
        // ConsentManagementPanel.
        button.setBorder(BorderFactory.createEmptyBorder(6, padding, 6, padding));
        button.addActionListener(e -> action.run());
        return button;
    }

    // Durée inconnue de la liste : 1 heure
    private static int durationIndex(Integer minutes) {
        for (int i = 0; i < DURATION_MINUTES.length; i++) {
            // A null duration never matches, so null and values missing from the table both select
            // index 4; 240 selects index 5.
            if (minutes != null && DURATION_MINUTES[i] == minutes) {
                return i;
            }
        }
        return 4;
    }

    /**
     * Réponse de l'utilisateur : approuvé (avec durée en minutes), bloqué, ou refusé (ni l'un ni l'autre).
     */
    @Getter
    @AllArgsConstructor
    public static class ConsentResult {
        private final boolean approved;
        private final boolean blocked;
        /**
         * This dialog sets duration only on approval; refusals and blocks carry null.
         */
        private final Integer duration;
    }
}
