/*
 * Draws every cell of its table column as a bold white-on-red button captioned with the cell
 * value, and a null value gives an empty caption.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer pour afficher un bouton rouge avec texte
 */
class ButtonCellRenderer extends JButton implements TableCellRenderer {

    final ConsentConfigDialog dialog;

    public ButtonCellRenderer(ConsentConfigDialog dialog) {
        this.dialog = dialog;
        setOpaque(true);
        setBackground(new Color(200, 0, 0));
        setForeground(Color.WHITE);
        setFont(getFont().deriveFont(Font.BOLD, 10f));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value != null ? value.toString() : "");
        // The same button is relabelled and returned for each cell, because a renderer only stamps
        // its image and keeps no per-cell state.
        return this;
    }

}
