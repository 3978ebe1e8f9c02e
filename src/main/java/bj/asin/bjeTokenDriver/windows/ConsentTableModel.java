package bj.asin.bjeTokenDriver.windows;

import javax.swing.table.DefaultTableModel;

/**
 * Modèle de table pour les sites autorisés
 */
class ConsentTableModel extends DefaultTableModel {

    final ConsentConfigDialog dialog;

    ConsentTableModel(ConsentConfigDialog dialog, Object[] columnNames, int rowCount) {
        super(columnNames, rowCount);
        this.dialog = dialog;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Index 4 must stay the delete-button column. Only an editable cell lets
        // SiteDeleteCellEditor receive the click.
        return column == 4; // Seule la 5ème colonne (bouton supprimer) est éditable
    }

}
