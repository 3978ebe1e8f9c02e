/*
 * Labels the null entry of the signature type filter list as "Tous types", matching
 * HistoryRowFilter, which skips the type test when its type is null.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class TypeFilterListRenderer extends DefaultListCellRenderer {
    final HistoryViewerDialog historyViewerDialog;

    TypeFilterListRenderer(HistoryViewerDialog historyViewerDialog) {
        this.historyViewerDialog = historyViewerDialog;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) {
            setText("Tous types");
        }
        return this;
    }
}
