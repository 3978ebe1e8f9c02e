/*
 * Edits one stored site permission in a modal form. The domain is shown read-only, the status and
 * duration boxes are preset from the permission's type and minute count, and Enregistrer writes
 * the choice back through the consent service. The constructor fixes the call order: it creates
 * the components, places them, fills them and only then wires the listeners, before sizing and
 * centring the window. Status and duration travel as French display strings, and populateFields,
 * save and parseDurationMinutes each translate them by literal match, so all three must list the
 * same texts. The saved flag tells a caller, once the modal dialog returns, whether a change was
 * written.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogue pour éditer une permission de site existante.
 * <p>
 * Layout :
 * +-----------------------------------------+
 * |  Domaine: google.com                    |  <- champ non éditable
 * |  Statut: [Liste déroulante]             |
 * |  Durée: [Liste déroulante]              |
 * |                                         |
 * |  [Enregistrer] [Annuler]               |
 * +-----------------------------------------+
 */
public class SitePermissionEditDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(SitePermissionEditDialog.class);

    private final SitePermission permission;
    private final ConsentService consentService;
    /**
     * Stays false until save finishes its service call without an exception; closing the window or
     * a failing save leave it false.
     */
    private boolean saved = false;

    private JTextField domainField;
    JComboBox statusBox;
    JComboBox durationBox;
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Constructeur
     *
     * @param parent         Fenêtre parente
     * @param permission     Permission à éditer
     * @param consentService Service de consentement
     */
    public SitePermissionEditDialog(Window parent, SitePermission permission, ConsentService consentService) {
        // APPLICATION_MODAL makes setVisible(true) block its caller until the dialog is disposed,
        // and that is when isSaved becomes meaningful.
        super(parent, "Modifier la permission du site", Dialog.ModalityType.APPLICATION_MODAL);
        this.permission = permission;
        this.consentService = consentService;

        // populateFields needs the combo boxes already built, and running it before
        // registerListeners means its preset selections fire no status listener.
        createComponents();
        layoutComponents();
        populateFields();
        registerListeners();

        // pack sizes the window from the laid-out panels, so it has to follow layoutComponents,
        // and the centring uses that size.
        pack();
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Créer les composants
     */
    private void createComponents() {
        // Champ domaine (non éditable)
        domainField = new JTextField(20);
        // The domain identifies which permission is rewritten, so it is shown but cannot be
        // changed.
        domainField.setEditable(false);
        domainField.setBackground(Color.LIGHT_GRAY);

        // Statut
        String[] statusOptions = {"Approuvé", "Bloqué", "Demander consentement"};
        // These three labels are matched verbatim in populateFields and save; a renamed label
        // would no longer be preselected, and save would reach no case for it.
        statusBox = new JComboBox(statusOptions);

        // Durée
        String[] durationOptions = {
                "Par défaut",
                "Demander à chaque fois",
                "5 minutes",
                "15 minutes",
                "30 minutes",
                "1 heure",
                "4 heures",
                "1 jour",
                "1 semaine",
                "Sans limite"
        };
        // Each label maps to a minute count in parseDurationMinutes and back again in
        // populateFields, for example 1 jour to 1440; Par défaut stands for null and Sans limite
        // for -1.
        durationBox = new JComboBox(durationOptions);

        // Boutons
        saveButton = new JButton("Enregistrer");
        styleButton(saveButton, new Color(0, 150, 0), Color.WHITE);
        saveButton.setPreferredSize(new Dimension(120, 30));

        cancelButton = new JButton("Annuler");
        cancelButton.setPreferredSize(new Dimension(120, 30));
    }

    /**
     * Disposer les composants
     */
    private void layoutComponents() {
        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        // One constraints object is reused for every cell, so fill and weightx carry over from add
        // to add. They are reset to NONE and 0 before each label, which keeps labels at their
        // natural width while the fields in column 1 stretch.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Domaine
        gbc.gridx = 0;
        gbc.gridy = 0;
        mainPanel.add(new JLabel("Domaine:"), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(domainField, gbc);

        // Statut
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        mainPanel.add(new JLabel("Statut:"), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(statusBox, gbc);

        // Durée
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        mainPanel.add(new JLabel("Durée:"), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(durationBox, gbc);

        // Aide
        gbc.gridx = 0;
        gbc.gridy = 3;
        // gridwidth 2 lets the help text span both columns; fill and weightx still hold the
        // HORIZONTAL and 1.0 set for the duration field just above.
        gbc.gridwidth = 2;
        JLabel helpLabel = new JLabel(
                "<html><i>La durée s'applique uniquement si le statut est 'Approuvé' ou 'Demander consentement'</i></html>");
        helpLabel.setForeground(Color.GRAY);
        mainPanel.add(helpLabel, gbc);

        add(mainPanel, BorderLayout.CENTER);

        // Panel des boutons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Remplir les champs avec les valeurs existantes
     */
    private void populateFields() {
        domainField.setText(permission.getDomain());

        // Statut
        switch (permission.getPermissionType()) {
            case APPROVED:
                statusBox.setSelectedItem("Approuvé");
                break;
            case BLOCKED:
                statusBox.setSelectedItem("Bloqué");
                break;
            case ASK_CONSENT:
                statusBox.setSelectedItem("Demander consentement");
                break;
        }

        // Durée
        Integer duration = permission.getConsentDurationMinutes();
        // Only the minute counts offered in the duration box are recognised; any other count, such
        // as 120, falls to Par défaut, which save then turns into null.
        if (duration == null) {
            durationBox.setSelectedItem("Par défaut");
        } else if (duration == 0) {
            durationBox.setSelectedItem("Demander à chaque fois");
        } else if (duration == 5) {
            durationBox.setSelectedItem("5 minutes");
        } else if (duration == 15) {
            durationBox.setSelectedItem("15 minutes");
        } else if (duration == 30) {
            durationBox.setSelectedItem("30 minutes");
        } else if (duration == 60) {
            durationBox.setSelectedItem("1 heure");
        } else if (duration == 240) {
            durationBox.setSelectedItem("4 heures");
        } else if (duration == 1440) {
            durationBox.setSelectedItem("1 jour");
        } else if (duration == 10080) {
            durationBox.setSelectedItem("1 semaine");
        } else if (duration == -1) {
            durationBox.setSelectedItem("Sans limite");
        } else {
            durationBox.setSelectedItem("Par défaut");
        }
    }

    /**
     * Enregistrer les listeners
     */
    private void registerListeners() {
        // Each listener receives the dialog itself; save and the two combo boxes are
        // package-visible rather than private.
        saveButton.addActionListener(new EditDialogSaveListener(this));
        cancelButton.addActionListener(new EditDialogCancelListener(this));

        // Gérer les changements de statut pour désactiver/activer la durée
        statusBox.addActionListener(new EditDialogTypeListener(this));
    }

    /**
     * Enregistrer les changements
     */
    final void save() {
        try {
            String status = (String) statusBox.getSelectedItem();
            String durationStr = (String) durationBox.getSelectedItem();
            // The duration is parsed before the switch even when the chosen status ignores it, as
            // Bloqué does.
            Integer durationMinutes = parseDurationMinutes(durationStr);

            // Mettre à jour la permission selon le statut
            switch (status) {
                case "Approuvé":
                    // Si statut = Approuvé, créer une nouvelle permission approuvée
                    consentService.recordDecision(permission.getDomain(), true, durationMinutes);
                    break;
                case "Bloqué":
                    // Si statut = Bloqué, créer une nouvelle permission bloquée
                    consentService.recordDecision(permission.getDomain(), false, null);
                    break;
                case "Demander consentement":
                    // Si statut = Demander consentement, le site redemandera avec la durée choisie
                    consentService.requireConsent(permission.getDomain(), durationMinutes);
                    logger.info("Configuration du consentement requis pour {}", permission.getDomain());
                    break;
            }

            // The flag is set before dispose, so the caller released when the modal dialog closes
            // already sees true.
            saved = true;
            dispose();

            // The success message is parented on the dialog's owner because the dialog itself has
            // just been disposed.
            JOptionPane.showMessageDialog(
                    getParent(),
                    "Permission mise à jour pour " + permission.getDomain(),
                    "Succès",
                    JOptionPane.INFORMATION_MESSAGE
            );

        } catch (Exception e) {
            // On any exception the dialog stays open with saved still false, so the user can
            // change the choice and try again.
            logger.error("Erreur lors de la sauvegarde", e);
            JOptionPane.showMessageDialog(
                    this,
                    "Erreur lors de la sauvegarde: " + e.getMessage(),
                    "Erreur",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Convertir le libellé de durée en minutes
     */
    private Integer parseDurationMinutes(String durationStr) {
        // durationStr is the duration box's current item; an unknown label yields null, the same
        // as Par défaut.
        switch (durationStr) {
            case "Par défaut":
                return null;
            case "Demander à chaque fois":
                // 0 is kept distinct from null: 0 is the count for asking every time, while null
                // stands for the default.
                return 0;
            case "5 minutes":
                return 5;
            case "15 minutes":
                return 15;
            case "30 minutes":
                return 30;
            case "1 heure":
                return 60;
            case "4 heures":
                return 240;
            case "1 jour":
                return 1440;
            case "1 semaine":
                return 10080;
            case "Sans limite":
                // -1 is the count used for no time limit, and populateFields maps it back to Sans
                // limite.
                return -1;
            default:
                return null;
        }
    }

    /**
     * Styliser un bouton
     */
    private void styleButton(JButton button, Color bgColor, Color fgColor) {
        button.setBackground(bgColor);
        button.setForeground(fgColor);
        button.setOpaque(true);
        button.setBorderPainted(true);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        // Setting BasicButtonUI makes the chosen background paint even under look-and-feels that
        // draw their own button background.
        button.setUI(new BasicButtonUI());

        // The hover listener receives the button and its base colour.
        button.addMouseListener(new EditDialogButtonHoverListener(this, button, bgColor));
    }

    /**
     * Vérifier si les changements ont été sauvegardés
     */
    public boolean isSaved() {
        // Read by the caller after the modal dialog closes; it is true only after a save that
        // threw no exception.
        return saved;
    }

}
