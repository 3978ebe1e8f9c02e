/*
 * Shows a modal, ownerless dialog for consent settings with three tabs: a default consent duration
 * in minutes, a table of per-domain permissions with an add form, and a text report of permission
 * statistics. The constructor builds the window, then the tabs, then loads the stored default and
 * fills the table. That order is required because loadDefaults uses components that buildLayout
 * creates. Added sites go straight to SitePermissionService, and the table is reread after each
 * change. The default duration reaches ConsentService only through Apply or Save: Save applies and
 * then disposes, while Cancel disposes without applying.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService.PermissionStatistics;
import bj.asin.bjeTokenDriver.utils.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface de configuration des consentements de signature
 * BJ eToken Driver - Interface utilisateur
 *
 * Fonctionnalités :
 * - Configuration des durées de consentement par défaut
 * - Gestion de la liste des sites autorisés/bloqués
 * - Statistiques des sites configurés
 */
public class ConsentConfigDialog extends JDialog {
	static final Logger logger = LoggerFactory.getLogger(ConsentConfigDialog.class);

	private final ConsentService consentService;
	/**
	 * Package access makes the service and tableModel visible to the table model, renderer and
	 * editor classes that receive this dialog.
	 */
	final SitePermissionService permissionService;

	private JSpinner durationSpinner;
	private JTable sitesTable;
	DefaultTableModel tableModel;
	private JTextField domainField;
	private JComboBox typeCombo;
	private JSpinner newDurationSpinner;

	/**
	 * Constructeur du dialog
	 */
	public ConsentConfigDialog(ConsentService consentService, SitePermissionService permissionService) {
		// A null owner with modal true gives a dialog that blocks input to other windows;
		// setVisible(true) does not return until the dialog is closed.
		super((Frame) null, "Configuration du Consentement - BJ e-Token Driver", true);

		this.consentService = consentService;
		this.permissionService = permissionService;

		// buildLayout must run before loadDefaults, which dereferences durationSpinner and
		// tableModel created there; configureWindow only sets window properties and the icon.
		configureWindow();
		buildLayout();
		loadDefaults();

		// pack sizes the dialog to its content, at least the 700 by 500 minimum, before the null
		// argument centres it on screen.
		pack();
		setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        Util.prepareDialog(this);
        logger.info("Dialog de configuration du consentement ouvert");
	}

	/**
	 * Ouvre la fenêtre de configuration
	 */
	public static void openDialog(ConsentService consentService, SitePermissionService permissionService) {
		// invokeLater returns at once. The dialog is built and shown on the event-dispatch thread,
		// where setVisible blocks that task until the dialog closes.
		SwingUtilities.invokeLater(() -> {
			ConsentConfigDialog dialog = new ConsentConfigDialog(consentService, permissionService);
			dialog.setVisible(true);
		});
	}

	private void configureWindow() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(true);
		setMinimumSize(new Dimension(700, 500));

		// The icon is looked up relative to BjEtokenDriverApplication. A missing resource leaves
		// the default icon, and a failure while scaling the image to 32 by 32 is printed, not
		// rethrown.
		URL iconUrl = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
		if (iconUrl != null) {
			try {
				Image icon = new ImageIcon(iconUrl).getImage();
				setIconImage(icon.getScaledInstance(32, 32, Image.SCALE_SMOOTH));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void buildLayout() {
		setLayout(new BorderLayout(10, 10));

		// Panel principal avec onglets
		JTabbedPane tabbedPane = new JTabbedPane();

		tabbedPane.addTab("Configuration Générale", createGeneralPanel());
		tabbedPane.addTab("Gestion des Sites", createSitesPanel());
		// createStatsPanel loads the statistics immediately, so both services are queried while
		// the dialog is still being built.
		tabbedPane.addTab("Statistiques", createStatsPanel());

		add(tabbedPane, BorderLayout.CENTER);

		// Panel de boutons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton saveButton = new JButton("Sauvegarder");
		saveButton.setBackground(new Color(0, 120, 0));
		saveButton.setForeground(Color.WHITE);
		saveButton.setFont(saveButton.getFont().deriveFont(Font.BOLD));
		saveButton.addActionListener(e -> saveAndClose());

		JButton cancelButton = new JButton("Annuler");
		// Cancel discards only an unapplied default duration; sites added in the sites tab were
		// already sent to permissionService by addSite.
		cancelButton.addActionListener(e -> dispose());

		JButton applyButton = new JButton("Appliquer");
		applyButton.addActionListener(e -> applySettings());

		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(saveButton);

		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Builds the first tab: the default-duration spinner with its unit label and hint, plus a
	 * read-only instruction text. The spinner value is read back only by applySettings.
	 */
	private JPanel createGeneralPanel() {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		// Configuration par défaut
		JPanel defaultPanel = new JPanel(new GridBagLayout());
		defaultPanel.setBorder(BorderFactory.createTitledBorder("Configuration par Défaut"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.anchor = GridBagConstraints.WEST;

		// Durée par défaut
		gbc.gridx = 0; gbc.gridy = 0;
		defaultPanel.add(new JLabel("Durée par défaut du consentement:"), gbc);

		gbc.gridx = 1;
		// The range is -1 (no limit) to 10080 minutes, which is 7 × 24 × 60, one week, in steps of 5.
		durationSpinner = new JSpinner(new SpinnerNumberModel(60, -1, 10080, 5)); // -1 (sans limite) à 1 semaine
		durationSpinner.setPreferredSize(new Dimension(80, 25));
		defaultPanel.add(durationSpinner, gbc);
		gbc.gridx = 2;
		defaultPanel.add(new JLabel("minutes"), gbc);

		gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 3;
		// gridwidth 3 lets the hint span the label, spinner and unit columns of the row above.
		JLabel infoLabel = new JLabel("<html><i>Cette durée s'applique aux nouveaux sites.<br>0 = demander à chaque fois, -1 = sans limite</i></html>");
		infoLabel.setForeground(Color.GRAY);
		defaultPanel.add(infoLabel, gbc);

		panel.add(defaultPanel, BorderLayout.NORTH);

		// Informations et instructions
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createTitledBorder("Instructions"));

		JTextArea infoText = new JTextArea();
		infoText.setText(
			"GESTION DU CONSENTEMENT:\n\n" +
				"• Sites APPROUVÉS: Autorisés pour la durée configurée\n" +
				"• Sites BLOQUÉS: Toujours refusés automatiquement\n" +
				"• DEMANDER CONSENTEMENT: Demander à l'utilisateur selon la durée\n\n" +
				"DURÉES:\n" +
				"• -1 minute = Sans limite (permanent)\n" +
				"• 0 minute = Demander à chaque signature\n" +
				"• Valeur positive = Durée en minutes\n\n" +
				"UTILISATION:\n" +
				"• Le logiciel tourne en arrière-plan\n" +
				"• Les demandes de consentement apparaissent automatiquement\n" +
				"• Configuration accessible via le menu SystemTray"
		);
		infoText.setEditable(false);
		infoText.setBackground(new Color(248, 248, 248));
		infoText.setFont(new Font("Monospaced", Font.PLAIN, 12));

		JScrollPane infoScrollPane = new JScrollPane(infoText);
		infoScrollPane.setPreferredSize(new Dimension(400, 200));
		infoPanel.add(infoScrollPane, BorderLayout.CENTER);

		panel.add(infoPanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel createSitesPanel() {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		// Table des sites
		String[] columnNames = {"Domaine", "Type", "Durée (min)", "Dernier Consentement", "Actions"};
		// The model starts with zero rows; refreshSitesTable fills it.
		tableModel = new ConsentTableModel(this, columnNames, 0);
		sitesTable = new JTable(tableModel);
		sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Renderer pour boutons d'action
		sitesTable.getColumn("Actions").setCellRenderer(new ButtonCellRenderer(this));
		// The Actions column gets a renderer and an editor that both receive this dialog; each row
		// puts the text "Supprimer" in that column.
		sitesTable.getColumn("Actions").setCellEditor(new SiteDeleteCellEditor(this, new JCheckBox()));

		// Largeurs des colonnes
		sitesTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		// Column indexes follow the columnNames order, so reordering the columns means changing
		// these widths too.
		sitesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		sitesTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		sitesTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		sitesTable.getColumnModel().getColumn(4).setPreferredWidth(100);

		JScrollPane scrollPane = new JScrollPane(sitesTable);
		scrollPane.setPreferredSize(new Dimension(600, 300));
		panel.add(scrollPane, BorderLayout.CENTER);

		// Panel d'ajout de nouveau site
		JPanel addPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addPanel.setBorder(BorderFactory.createTitledBorder("Ajouter un Nouveau Site"));

		addPanel.add(new JLabel("Domaine:"));
		domainField = new JTextField(20);

		addPanel.add(domainField);
		addPanel.add(new JLabel("Type:"));

		// addSite hands these strings to PermissionType.parse, so they must stay in step with the
		// names that parse accepts.
		String[] values = {"APPROVED", "BLOCKED", "ASK_CONSENT"};
		typeCombo = new JComboBox<>(values);

		addPanel.add(typeCombo);
		addPanel.add(new JLabel("Durée (min):"));

		// Same range and step as the default-duration spinner: -1 to 10080 minutes in steps of 5,
		// starting at 60.
		newDurationSpinner = new JSpinner(new SpinnerNumberModel(60, -1, 10080, 5));
		newDurationSpinner.setPreferredSize(new Dimension(80, 25));
		addPanel.add(newDurationSpinner);

		JButton addButton = new JButton("Ajouter");
		addButton.setBackground(new Color(0, 150, 0));
		addButton.setForeground(Color.WHITE);
		addButton.addActionListener(e -> addSite());
		addPanel.add(addButton);

		panel.add(addPanel, BorderLayout.SOUTH);

		return panel;
	}

	private JPanel createStatsPanel() {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		// Zone de statistiques
		JTextArea statsArea = new JTextArea();
		statsArea.setEditable(false);
		statsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		statsArea.setBackground(new Color(248, 248, 248));

		JScrollPane scrollPane = new JScrollPane(statsArea);
		panel.add(scrollPane, BorderLayout.CENTER);

		// Boutons d'action
		JButton refreshButton = new JButton("Actualiser les Statistiques");
		// Each click reruns refreshStatistics on the same text area, replacing its whole content.
		refreshButton.addActionListener(e -> refreshStatistics(statsArea));

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(refreshButton);

		panel.add(buttonPanel, BorderLayout.SOUTH);

		// Charger les statistiques initiales
		refreshStatistics(statsArea);

		return panel;
	}

	private void loadDefaults() {
		// Charger les valeurs par défaut
		var defaultConfig = consentService.getDefaultConfig();

		Integer duration = defaultConfig.getDefaultConsentDurationMinutes();
		// A null default makes the spinner model throw IllegalArgumentException. setValue does not
		// check the -1 to 10080 bounds.
		durationSpinner.setValue(duration);

		// Charger la table des sites
		refreshSitesTable();
	}

	final void refreshSitesTable() {
		// Clearing all rows first keeps the reload from appending duplicates of rows already
		// shown.
		tableModel.setRowCount(0);

		List<SitePermission> sites = permissionService.findAllSorted();
		for (SitePermission site : sites) {
			// Values follow the columnNames order. A null duration shows "Par défaut" and a null
			// last consent shows "Jamais", so the duration column mixes Integer and String values.
			Object[] row = {
				site.getDomain(),
				site.getPermissionType().name(),
				site.getConsentDurationMinutes() != null ? site.getConsentDurationMinutes() : "Par défaut",
				site.getLastConsentGiven() != null ? site.getLastConsentGiven().toString() : "Jamais",
				"Supprimer"
			};
			tableModel.addRow(row);
		}
	}

	/**
	 * Reads the form and stores the site through the service call matching the chosen type, then
	 * clears the domain field and reloads the table. Any exception from parsing or from the
	 * service is logged and shown, and the field text is kept for another try.
	 */
	private void addSite() {
		String domain = domainField.getText().trim();
		// The domain is trimmed first, so input of only spaces is rejected here and nothing is
		// stored.
		if (domain.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Veuillez saisir un domaine", "Erreur", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String typeStr = (String) typeCombo.getSelectedItem();
		// A SpinnerNumberModel built from int arguments yields Integer values, so this cast holds.
		Integer duration = (Integer) newDurationSpinner.getValue();

		try {
            var type = PermissionType.parse(typeStr);

            switch (type) {
                case APPROVED ->
                        permissionService.approve(domain, duration);
                // A blocked site takes no duration; the spinner value is ignored for this type.
                case BLOCKED ->
                        permissionService.block(domain);
                case ASK_CONSENT ->
                        permissionService.requireConsent(domain, duration);
                default -> {
                }
            }

			// Reached only when the service call did not throw.
			domainField.setText("");

			refreshSitesTable();

			JOptionPane.showMessageDialog(this, "Site ajouté avec succès", "Succès", JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception e) {
			logger.error("Erreur lors de l'ajout du site: {}", domain, e);
			JOptionPane.showMessageDialog(this, "Erreur lors de l'ajout: " + e.getMessage(),
				"Erreur", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds the report from four counts, the default duration, and the approved and blocked site
	 * lists; an empty list omits its section. Any exception replaces the whole text with one error
	 * line, so a partial report is never shown.
	 */
	private void refreshStatistics(JTextArea statsArea) {
		try {
            PermissionStatistics stats = permissionService.getStatistics();

			StringBuilder sb = new StringBuilder();
			sb.append("=== STATISTIQUES DU CONSENTEMENT ===\n\n");
			sb.append(String.format("Total des sites configurés: %d\n", stats.total));
			sb.append(String.format("Sites approuvés: %d\n", stats.approved));
			sb.append(String.format("Sites bloqués: %d\n", stats.blocked));
			sb.append(String.format("Sites nécessitant consentement: %d\n\n", stats.consentRequired));

			sb.append("=== CONFIGURATION ACTUELLE ===\n\n");
			// With %d, a null default duration prints as "null" instead of throwing.
			sb.append(String.format("Durée par défaut: %d minutes\n", consentService.getDefaultConfig().getDefaultConsentDurationMinutes()));

			sb.append("\n=== DÉTAIL DES SITES ===\n\n");

			// Liste des sites approuvés
			List<SitePermission> approved = permissionService.findAllApproved();
			if (!approved.isEmpty()) {
				sb.append("Sites approuvés:\n");
				for (SitePermission site : approved) {
					sb.append(String.format("  • %s (durée: %s)\n", site.getDomain(),
						site.getConsentDurationMinutes() != null ? site.getConsentDurationMinutes() + " min" : "par défaut"));
				}
				sb.append("\n");
			}

			// Liste des sites bloqués
			List<SitePermission> blocked = permissionService.findAllBlocked();
			if (!blocked.isEmpty()) {
				sb.append("Sites bloqués:\n");
				for (SitePermission site : blocked) {
					sb.append(String.format("  • %s\n", site.getDomain()));
				}
			}

			statsArea.setText(sb.toString());

		} catch (Exception e) {
			logger.error("Erreur lors du chargement des statistiques", e);
			statsArea.setText("Erreur lors du chargement des statistiques: " + e.getMessage());
		}
	}

	/**
	 * Only the default duration is written here. The success dialog and log entry appear only
	 * after updateDefaultConfig returns.
	 */
	private void applySettings() {
		try {
			// Sauvegarder la durée par défaut
			Integer defaultDuration = (Integer) durationSpinner.getValue();
			consentService.updateDefaultConfig(defaultDuration);

			JOptionPane.showMessageDialog(this, "Configuration appliquée avec succès", "Succès", JOptionPane.INFORMATION_MESSAGE);

			logger.info("Configuration du consentement appliquée: {} minutes par défaut", defaultDuration);

		} catch (Exception e) {
			logger.error("Erreur lors de l'application de la configuration", e);
			JOptionPane.showMessageDialog(this, "Erreur lors de l'application: " + e.getMessage(),
				"Erreur", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * applySettings catches its own exceptions, so dispose runs even after a failed apply, once
	 * the modal error message is dismissed.
	 */
	private void saveAndClose() {
		applySettings();
		dispose();
	}
}
