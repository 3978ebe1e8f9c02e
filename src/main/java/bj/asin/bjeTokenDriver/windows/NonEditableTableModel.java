/*
 * Default table model whose cells can never be edited, so double-clicking a cell in a table that
 * uses it opens no editor.
 */
package bj.asin.bjeTokenDriver.windows;

import javax.swing.table.DefaultTableModel;

class NonEditableTableModel extends DefaultTableModel {
    final HistoryViewerDialog historyViewerDialog;

    NonEditableTableModel(HistoryViewerDialog historyViewerDialog, Object[] columnNames, int rowCount) {
        super(columnNames, rowCount);
        this.historyViewerDialog = historyViewerDialog;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false; // Aucune cellule éditable
    }
}
