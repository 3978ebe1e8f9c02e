/*
 * Colours status cells by their text: green for "Approuvé", red for "Bloqué", yellow for
 * "Demander", and white with black text for anything else. Selected cells keep the selection
 * colours set by the default renderer.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer pour coloriser le statut
 */
class StatusCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
            final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        final Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Every unselected branch sets both colours, so when the component is reused it never
        // carries a previous cell's colour into the next cell.
        if (!isSelected) {
            final String status = (String) value;
            if ("Approuvé".equals(status)) {
                comp.setBackground(new Color(200, 255, 200)); // Vert clair
                comp.setForeground(new Color(0, 100, 0));      // Vert foncé
            } else if ("Bloqué".equals(status)) {
                comp.setBackground(new Color(255, 200, 200)); // Rouge clair
                comp.setForeground(new Color(150, 0, 0));      // Rouge foncé
            } else if ("Demander".equals(status)) {
                comp.setBackground(new Color(255, 255, 200)); // Jaune clair
                comp.setForeground(new Color(150, 100, 0));    // Jaune foncé
            } else {
                comp.setBackground(Color.WHITE);
                comp.setForeground(Color.BLACK);
            }
        }

        return comp;
    }
}
