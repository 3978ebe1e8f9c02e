/*
 * Settings tab listing site permissions in a table, with buttons to reload, delete, view history
 * and open consent configuration, plus double-click editing. Both services come from the Spring
 * context when the panel is built. Every edit or deletion ends with loadPermissions, which
 * replaces the table model's rows with the service's sorted list.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.utils.SpringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Onglet Consentements : liste des sites et de leur permission, édition (double-clic),
 * suppression, accès à l'historique et à la configuration du consentement.
 */
public class ConsentManagementPanel extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(ConsentManagementPanel.class);

    private final ConsentService consentService;
    private final SitePermissionService permissionService;
    private final SitePermissionTableModel tableModel = new SitePermissionTableModel();
    JTable table;

    public ConsentManagementPanel() {
        super(new BorderLayout(5, 5));
        // Looked up at construction, so the Spring context must already be running when the panel
        // is created.
        this.consentService = SpringUtil.getBeanByType(ConsentService.class);
        this.permissionService = SpringUtil.getBeanByType(SitePermissionService.class);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(new JLabel("Sites ayant demandé une signature (double-clic pour modifier)"), BorderLayout.NORTH);

        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(24);
        // Columns 1 and 3 get the status and date-time renderers; these indexes must match the
        // table model's column order.
        table.getColumnModel().getColumn(1).setCellRenderer(new StatusCellRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(new DateTimeCellRenderer());
        table.addMouseListener(new ConsentRowDoubleClickListener(this));
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 5));
        buttonPanel.add(createButton("Actualiser", new Color(34, 88, 136), () -> loadPermissions()));
        buttonPanel.add(createButton("Supprimer", new Color(200, 0, 0), () -> deleteSelected()));
        buttonPanel.add(createButton("Historique", new Color(90, 90, 90), () -> HistoryViewerDialog.open()));
        buttonPanel.add(createButton("Configuration", new Color(0, 120, 0),
                () -> ConsentConfigDialog.openDialog(consentService, permissionService)));
        add(buttonPanel, BorderLayout.SOUTH);

        // Fills the table once at construction; after that it is refreshed only by the buttons and
        // after edits or deletions.
        loadPermissions();
    }

    /**
     * Ouvre l'édition de la ligne donnée puis recharge la liste.
     */
    void editPermission(int row) {
        SitePermission permission = tableModel.getPermission(row);
        // A row with no permission ends here without opening anything.
        if (permission == null) {
            return;
        }
        SitePermissionEditDialog dialog =
                new SitePermissionEditDialog(SwingUtilities.getWindowAncestor(this), permission, consentService);
        dialog.setVisible(true);
        // Reloaded after setVisible returns, so edits made in the dialog appear in the table.
        loadPermissions();
    }

    private void loadPermissions() {
        tableModel.setPermissions(permissionService.findAllSorted());
    }

    private void deleteSelected() {
        // With no selection, getSelectedRow returns -1, which is passed on as is; a null
        // permission shows a message instead of deleting.
        SitePermission permission = tableModel.getPermission(table.getSelectedRow());
        if (permission == null) {
            JOptionPane.showMessageDialog(this, "Sélectionnez un site à supprimer", "Suppression",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(this,
                "Supprimer la permission du site " + permission.getDomain() + " ?", "Confirmation",
                JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            // Removal is by domain, then the table is reloaded; answering no or closing the
            // confirmation leaves everything unchanged.
            permissionService.remove(permission.getDomain());
            logger.info("Permission supprimée depuis l'onglet Consentements: {}", permission.getDomain());
            loadPermissions();
        }
    }

    private JButton createButton(String text, Color color, Runnable action) {
        // Uses the shared coloured button with 12 units of padding and adds this panel's hover
        // listener.
        JButton button = ConsentDialog.coloredButton(text, color, 12, action);
        button.addMouseListener(new ConsentManagementHoverListener(this, button, color));
        return button;
    }
}
