/*
 * Labels the null entry of the level filter list as "Tous niveaux"; a null level is what
 * HistoryRowFilter treats as no level filter. Other entries keep their default text.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class LevelFilterListRenderer extends DefaultListCellRenderer {
    final HistoryViewerDialog historyViewerDialog;

    LevelFilterListRenderer(HistoryViewerDialog historyViewerDialog) {
        this.historyViewerDialog = historyViewerDialog;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) {
            setText("Tous niveaux");
        }
        return this;
    }
}
