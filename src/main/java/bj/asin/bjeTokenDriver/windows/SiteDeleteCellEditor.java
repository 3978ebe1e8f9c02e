/*
 * Makes the delete column of the sites table a red button that removes its row's site. A click
 * stops editing, and the table then asks for the cell value. That request shows a confirmation
 * and, on yes, removes the domain through the dialog's permission service and reloads the table.
 * The editing flag makes sure that only a value read following a button click deletes anything.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Cell Editor personnalisé avec gestion du clic
 */
class SiteDeleteCellEditor extends DefaultCellEditor {

    private String value;
    private JButton deleteButton;
    private boolean editing;
    private int row;

    final ConsentConfigDialog dialog;

    public SiteDeleteCellEditor(ConsentConfigDialog dialog, JCheckBox autoSelectCheckBox) {
        super(autoSelectCheckBox);
        this.dialog = dialog;
        deleteButton = new JButton();
        deleteButton.setOpaque(true);
        deleteButton.setBackground(new Color(200, 0, 0));
        deleteButton.setForeground(Color.WHITE);
        deleteButton.setFont(deleteButton.getFont().deriveFont(Font.BOLD, 10f));

        deleteButton.addActionListener(new CellEditorActionListener(this, dialog));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object _value, boolean isSelected, int row, int column) {
        this.row = row;
        this.value = _value != null ? _value.toString() : "";
        deleteButton.setText(_value != null ? _value.toString() : "");
        editing = true;
        return deleteButton;
    }

    @Override
    public Object getCellEditorValue() {
        if (editing) {
            // The domain comes from column 0 of the row remembered when editing started, not from
            // the button caption.
            String siteDomain = (String) dialog.tableModel.getValueAt(this.row, 0);
            int confirm = JOptionPane.showConfirmDialog(dialog, "Êtes-vous sûr de vouloir supprimer le site: " + siteDomain + " ?", "Confirmation", JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                try {
                    this.dialog.permissionService.remove(siteDomain);
                    this.dialog.refreshSitesTable();
                    JOptionPane.showMessageDialog(dialog, "Site supprimé avec succès", "Succès", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    // On failure the error is logged and shown, and the table is not reloaded.
                    ConsentConfigDialog.logger.error("Erreur lors de la suppression du site: {}", siteDomain, e);
                    JOptionPane.showMessageDialog(dialog, "Erreur lors de la suppression: " + e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        editing = false;
        // The caption is returned so the table writes the same text back into the cell.
        return value;
    }

    @Override
    public boolean stopCellEditing() {
        // The flag is cleared before the superclass fires the stop event, so an edit ended this
        // way rather than by a click reads the value with the flag off and deletes nothing.
        editing = false;
        return super.stopCellEditing();
    }

    // Rend l'arrêt d'édition accessible au listener du bouton
    @Override
    protected void fireEditingStopped() {
        super.fireEditingStopped();
    }

}
