/*
 * Shows signature history records in a modal, always-on-top Swing dialog with a sortable,
 * filterable table, plus actions to refresh, export to CSV and purge old records. The constructor
 * gets SignatureHistoryService from the Spring context, builds the components, then fills the
 * table and the site list. That order matters because loadHistory and refreshSiteFilter write into
 * tableModel, statusLabel and siteFilter, which setupUI creates. Every filter control calls
 * applyFilters, which reads all current selections and installs one HistoryRowFilter on the shared
 * rowSorter, so filtering changes only the view and never tableModel. Refresh and cleanup reload
 * the data, rebuild the site list, then reapply the filters.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.utils.SpringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog spécialisé pour visualiser l'historique des signatures
 */
public class HistoryViewerDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(HistoryViewerDialog.class);

    /**
     * Looked up once in the constructor; every load, export and purge in this dialog goes through
     * this service.
     */
    private SignatureHistoryService historyService;
    
    // Composants UI
    private JTable table;
    private DefaultTableModel tableModel;
    private JTextField searchField;
    private JComboBox<String> siteFilter;
    private JComboBox<AssuranceLevel> levelFilter;
    private JComboBox<SignType> typeFilter;
    private JComboBox<String> statusFilter;
    private JLabel statusLabel;
    /**
     * Created in createTablePanel and given a new row filter by each applyFilters call;
     * table.getRowCount reports the rows this sorter lets through.
     */
    private TableRowSorter<DefaultTableModel> rowSorter;
    
    // Configuration
    private static final DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * The calls run in a fixed order: initializeDialog, then setupUI, which must come before
     * loadHistory and refreshSiteFilter because those two use the table model, status label and
     * site combo that setupUI creates.
     */
    public HistoryViewerDialog() {
        super((Frame) null, "Historique des Signatures - BJ e-Token Driver", true);
        this.historyService = SpringUtil.getBeanByType(SignatureHistoryService.class);

        initializeDialog();
        setupUI();
        loadHistory();
        refreshSiteFilter();

        // pack replaces the 1000x700 size set in initializeDialog with the preferred size of the
        // layout, which is driven mostly by the 950x400 scroll pane.
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        logger.info("Dialog d'historique des signatures ouvert");
    }

    /**
     * Ouvre le dialog d'historique
     */
    public static void open() {
        // Builds and shows the dialog on the event thread. Because the dialog is modal, setVisible
        // blocks inside this task until the dialog closes. Any exception thrown while building it
        // is logged and reported in an error box instead of escaping.
        SwingUtilities.invokeLater(() -> {
            try {
                HistoryViewerDialog dialog = new HistoryViewerDialog();
                dialog.setVisible(true);
            } catch (Exception e) {
                logger.error("Erreur lors de l'ouverture du dialog d'historique", e);
                JOptionPane.showMessageDialog(null,
                        "Erreur lors de l'ouverture de l'historique: " + e.getMessage(),
                        "Erreur", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void initializeDialog() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1000, 700);
        setResizable(true);
        setAlwaysOnTop(true);

        // Icône
        URL iconUrl = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
        // When the logo resource is missing, the window keeps its default icon. When it is found,
        // it is scaled to 48x48 before use, and a loading failure is only logged.
        if (iconUrl != null) {
            try {
                Image icon = new ImageIcon(iconUrl).getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                setIconImage(icon);
            } catch (Exception e) {
                logger.warn("Impossible de charger l'icône", e);
            }
        }
    }

    private void setupUI() {
        setLayout(new BorderLayout());

        // Panel principal
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(15, 15, 15, 15));

        // Panel de filtres
        JPanel filterPanel = createFilterPanel();
        
        // Panel de table
        JPanel tablePanel = createTablePanel();
        
        // Panel de boutons
        JPanel buttonPanel = createButtonPanel();
        
        // Panel de status
        JPanel statusPanel = createStatusPanel();

        mainPanel.add(filterPanel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }

    private JPanel createFilterPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createTitledBorder("Filtres et Recherche"));

        // Ligne 1 : Recherche
        JPanel searchRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchRow.add(new JLabel("Recherche:"));
        searchField = new JTextField(20);
        searchField.setToolTipText("Rechercher dans les noms de documents...");
        searchRow.add(searchField);

        JButton searchBtn = new JButton("🔍");
        searchBtn.setToolTipText("Rechercher");
        // The text field has no listener of its own, so typed text takes effect only when this
        // button, the clear button or a combo change calls applyFilters.
        searchBtn.addActionListener(e -> applyFilters());
        searchRow.add(searchBtn);

        JButton clearBtn = new JButton("✖");
        clearBtn.setToolTipText("Effacer la recherche");
        clearBtn.addActionListener(e -> {
            searchField.setText("");
            applyFilters();
        });
        searchRow.add(clearBtn);

        // Ligne 2 : Filtres déroulants
        JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT));

        filterRow.add(new JLabel("Site:"));
        siteFilter = new JComboBox<>();
        // This first entry stands for "no site restriction". refreshSiteFilter puts the same
        // string back at index 0 each time it rebuilds the list.
        siteFilter.addItem("Tous les sites");
        siteFilter.addActionListener(e -> applyFilters());
        filterRow.add(siteFilter);

        filterRow.add(Box.createHorizontalStrut(10));
        filterRow.add(new JLabel("Niveau:"));
        levelFilter = new JComboBox<>();
        // The null entry at index 0 means "any level", and applyFilters passes it to the row
        // filter as a null level; typeFilter uses the same convention below.
        levelFilter.addItem(null); // "Tous"
        for (AssuranceLevel level : AssuranceLevel.copyValues()) {
            levelFilter.addItem(level);
        }
        levelFilter.setRenderer(new LevelFilterListRenderer(this));
        levelFilter.addActionListener(e -> applyFilters());
        filterRow.add(levelFilter);

        filterRow.add(Box.createHorizontalStrut(10));
        filterRow.add(new JLabel("Type:"));
        typeFilter = new JComboBox<>();
        typeFilter.addItem(null); // "Tous"
        for (SignType type : SignType.copyValues()) {
            typeFilter.addItem(type);
        }
        typeFilter.setRenderer(new TypeFilterListRenderer(this));
        typeFilter.addActionListener(e -> applyFilters());
        filterRow.add(typeFilter);

        filterRow.add(Box.createHorizontalStrut(10));
        filterRow.add(new JLabel("Statut:"));
        // Status is passed to the row filter as one of these three display strings, so changing a
        // label here changes the value the filter receives.
        statusFilter = new JComboBox<>(new String[]{"Tous", "Réussi", "Échoué"});
        statusFilter.addActionListener(e -> applyFilters());
        filterRow.add(statusFilter);

        panel.add(searchRow, BorderLayout.NORTH);
        panel.add(filterRow, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // Colonnes de la table
        String[] columns = {
                "Date", "Site Source", "Documents", "Niveau", "Type",
                "Certificat", "IP Utilisateur", "Consentement", "Succès", "Erreur"
        };

        // The model starts with zero rows and the ten column names; loadHistory fills it later.
        tableModel = new NonEditableTableModel(this, columns, 0);
        table = new JTable(tableModel);

        // Configuration de la table
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, the preferred widths below add up to 1170 pixels, which is wider
        // than the 950-pixel scroll pane, so a horizontal scrollbar appears instead of the columns
        // shrinking.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Largeurs préférées
        table.getColumnModel().getColumn(0).setPreferredWidth(120); // Date
        table.getColumnModel().getColumn(1).setPreferredWidth(150); // Site
        table.getColumnModel().getColumn(2).setPreferredWidth(200); // Documents
        table.getColumnModel().getColumn(3).setPreferredWidth(80);  // Niveau
        table.getColumnModel().getColumn(4).setPreferredWidth(100); // Type
        table.getColumnModel().getColumn(5).setPreferredWidth(120); // Certificat
        table.getColumnModel().getColumn(6).setPreferredWidth(100); // IP
        table.getColumnModel().getColumn(7).setPreferredWidth(90);  // Consentement
        table.getColumnModel().getColumn(8).setPreferredWidth(60);  // Succès
        table.getColumnModel().getColumn(9).setPreferredWidth(150); // Erreur

        // Renderers personnalisés
        table.getColumnModel().getColumn(7).setCellRenderer(new BooleanCellRenderer("✓", "✗"));
        table.getColumnModel().getColumn(8).setCellRenderer(new BooleanCellRenderer("✓", "✗"));

        // Tri des colonnes
        rowSorter = new TableRowSorter<>(tableModel);
        // La colonne Date (texte jj/MM/aaaa HH:mm) se trie dans l'ordre chronologique
        rowSorter.setComparator(0, Comparator.comparing((String date) -> LocalDateTime.parse(date, dateFormatter)));
        // Parsing in the Date comparator holds for every row, because loadHistory is the only
        // place that adds rows and it always formats column 0 with dateFormatter.
        table.setRowSorter(rowSorter);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(950, 400));

        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));

        JButton refreshBtn = new JButton("🔄 Actualiser");
        // The steps run in this order so that the site list reflects the reloaded data before the
        // current selections are reapplied through applyFilters.
        refreshBtn.addActionListener(e -> {
            loadHistory();
            refreshSiteFilter();
            applyFilters();
        });

        JButton exportBtn = new JButton("📁 Exporter CSV");
        exportBtn.addActionListener(e -> exportCsv());

        JButton cleanupBtn = new JButton("🗑 Nettoyer l'historique");
        cleanupBtn.addActionListener(e -> cleanupHistory());

        JButton closeBtn = new JButton("Fermer");
        closeBtn.addActionListener(e -> dispose());

        panel.add(refreshBtn);
        panel.add(exportBtn);
        panel.add(cleanupBtn);
        panel.add(Box.createHorizontalStrut(30));
        panel.add(closeBtn);

        return panel;
    }

    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEtchedBorder());

        statusLabel = new JLabel("Prêt");
        panel.add(statusLabel);

        return panel;
    }

    /**
     * Asks the service for 1000 recent entries and rebuilds the whole table model from them. The
     * table updates are posted to the event queue, so they run after the current event finishes
     * rather than inside this call. The catch block covers only the service call; an exception
     * inside the posted task is not caught here.
     */
    private void loadHistory() {
        try {
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("Chargement de l'historique...");
            });

            // Charger les dernières 1000 entrées
            List<SignatureHistory> history = historyService.findRecent(1000);

            SwingUtilities.invokeLater(() -> {
                // Clearing before adding keeps a refresh from appending duplicates of rows already
                // shown.
                tableModel.setRowCount(0); // Vider la table

                for (SignatureHistory record : history) {
                    // Each record becomes one row in column order. A null level or type becomes an
                    // empty string, and a null consent or success flag becomes false. Document
                    // names, certificate alias and error text are shortened by truncate to 50, 30
                    // and 40 characters.
                    Object[] row = {
                            record.getSignatureDate().format(dateFormatter),
                            record.getSourceSite(),
                            truncate(record.getDocumentNames(), 50),
                            record.getAssuranceLevel() != null ? record.getAssuranceLevel().name() : "",
                            record.getSignType() != null ? record.getSignType().name() : "",
                            truncate(record.getCertificateAlias(), 30),
                            record.getUserIp(),
                            record.getConsentGiven() != null ? record.getConsentGiven() : false,
                            record.getSignatureSuccess() != null ? record.getSignatureSuccess() : false,
                            truncate(record.getErrorMessage(), 40)
                    };

                    tableModel.addRow(row);
                }

                statusLabel.setText(String.format("Historique chargé: %d enregistrements", history.size()));
            });

        } catch (Exception e) {
            logger.error("Erreur lors du chargement de l'historique", e);
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("Erreur lors du chargement");
                JOptionPane.showMessageDialog(this,
                        "Erreur lors du chargement de l'historique: " + e.getMessage(),
                        "Erreur", JOptionPane.ERROR_MESSAGE);
            });
        }
    }

    /**
     * Runs its own findRecent query and fills the site combo with the distinct source sites in
     * natural order, after the "all sites" entry. Rebuilding the list selects that first entry
     * again, so any previous site choice is lost.
     */
    private void refreshSiteFilter() {
        try {
            List<SignatureHistory> allHistory = historyService.findRecent(1000);
            siteFilter.removeAllItems();
            siteFilter.addItem("Tous les sites");

            // sorted() buffers every site before it emits any, so a null site makes the sort throw
            // before any site is added. The combo then holds only "Tous les sites", and the error
            // is logged.
            allHistory.stream()
                    .map(SignatureHistory::getSourceSite)
                    .distinct()
                    .sorted()
                    .forEach(siteFilter::addItem);

        } catch (Exception e) {
            logger.warn("Erreur lors de la mise à jour des filtres de site", e);
        }
    }

    /**
     * Reads all five controls and replaces the sorter's filter as a whole, so the filters always
     * act together and no earlier filter is kept. Errors are logged and leave the previous filter
     * in place.
     */
    private void applyFilters() {
        try {
            // The search text is lower-cased and trimmed before it reaches the row filter; for
            // example, "  Contrat " becomes "contrat".
            String searchText = searchField.getText().toLowerCase().trim();
            String selectedSite = (String) siteFilter.getSelectedItem();
            AssuranceLevel selectedLevel = (AssuranceLevel) levelFilter.getSelectedItem();
            SignType selectedType = (SignType) typeFilter.getSelectedItem();
            String selectedStatus = (String) statusFilter.getSelectedItem();

            // Créer un RowFilter combiné
            HistoryRowFilter combinedFilter = new HistoryRowFilter(
                    this,
                    searchText, 
                    selectedSite, 
                    selectedLevel, 
                    selectedType, 
                    selectedStatus
            );

            rowSorter.setRowFilter(combinedFilter);
            // The count is taken after the filter is installed, so it shows the visible rows, not
            // the loaded total.
            statusLabel.setText(String.format("Affichage: %d enregistrements", table.getRowCount()));

        } catch (Exception e) {
            logger.warn("Erreur lors de l'application des filtres", e);
        }
    }

    /**
     * Exports through the service rather than from the table, so the CSV covers the twelve months
     * up to now and ignores the current filters and the loaded entries. Cancelling the chooser
     * does nothing, and any failure while generating or writing is shown in an error box.
     */
    private void exportCsv() {
        try {
            javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
            // The suggested name carries the current time as yyyyMMdd_HHmmss, so exports made in
            // different seconds get different default names.
            fileChooser.setSelectedFile(new java.io.File(
                    "historique_signatures_" +
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) +
                            ".csv"
            ));

            if (fileChooser.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                java.io.File file = fileChooser.getSelectedFile();

                // Générer le CSV pour les 12 derniers mois
                String csvData = historyService.exportCsv(LocalDateTime.now().minusMonths(12),
                        LocalDateTime.now());

                // Écrire dans le fichier
                try (java.io.FileWriter writer = new java.io.FileWriter(file)) {
                    // FileWriter without append mode truncates an existing file, so choosing an
                    // existing file replaces its contents.
                    writer.write(csvData);
                }

                statusLabel.setText("Export réussi: " + file.getName());
                JOptionPane.showMessageDialog(this,
                        "Historique exporté avec succès vers:\n" + file.getAbsolutePath(),
                        "Export réussi",
                        JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            logger.error("Erreur lors de l'export CSV", e);
            JOptionPane.showMessageDialog(this,
                    "Erreur lors de l'export: " + e.getMessage(),
                    "Erreur d'export", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Offers four retention periods plus cancel, asks for confirmation, then purges through the
     * service and reloads the view.
     */
    private void cleanupHistory() {
        String[] options = {"7 jours", "30 jours", "90 jours", "1 an", "Annuler"};
        int choice = JOptionPane.showOptionDialog(this,
                "Supprimer l'historique plus ancien que:",
                "Nettoyer l'historique",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[2]);

        // Indexes 0 to 3 are retention choices. "Annuler" is index 4, and closing the box returns
        // -1, so both skip the purge.
        if (choice >= 0 && choice < 4) {
            // The choice index selects the retention period; for example, the default option at
            // index 2 ("90 jours") gives retentionDays = 90.
            int[] days = {7, 30, 90, 365};
            int retentionDays = days[choice];

            int confirm = JOptionPane.showConfirmDialog(this,
                    String.format("Êtes-vous sûr de vouloir supprimer l'historique\nplus ancien que %d jours?", retentionDays),
                    "Confirmation",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (confirm == JOptionPane.YES_OPTION) {
                try {
                    int deleted = historyService.purgeOlderThan(retentionDays);
                    JOptionPane.showMessageDialog(this,
                            String.format("%d enregistrements supprimés", deleted),
                            "Nettoyage terminé",
                            JOptionPane.INFORMATION_MESSAGE);

                    // After the purge, the table, site list and filters are refreshed in the same
                    // order as the refresh button uses.
                    loadHistory(); // Recharger
                    refreshSiteFilter();
                    applyFilters();

                } catch (Exception e) {
                    logger.error("Erreur lors du nettoyage de l'historique", e);
                    JOptionPane.showMessageDialog(this,
                            "Erreur lors du nettoyage: " + e.getMessage(),
                            "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Returns "" for null, returns the value unchanged when it fits, and otherwise keeps length -
     * 3 characters plus "...", so the result is exactly length characters long.
     */
    private String truncate(String value, int length) {
        if (value == null) {
            return "";
        }
        if (value.length() <= length) {
            return value;
        }
        // For example, a 60-character value with length 50 keeps its first 47 characters and adds
        // "...", giving 50 characters.
        return value.substring(0, length - 3) + "...";
    }
}
