/*
 * Shows Boolean table cells as one of two labels given by the caller, centred, in dark green for
 * true and dark red for false; any other value gives an empty cell with black text.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer personnalisé pour les booléens
 */
class BooleanCellRenderer extends DefaultTableCellRenderer {
    private final String trueText;
    private final String falseText;

    public BooleanCellRenderer(final String trueText, final String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        // Alignment is set once here because the same component is reused to paint every cell.
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(
            final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        // The super call sets selection background, font and border first; the text and foreground
        // set below replace its own, even on selected rows.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof Boolean) {
            final boolean boolValue = (Boolean) value;
            setText(boolValue ? this.trueText : this.falseText);
            setForeground(boolValue ? Color.GREEN.darker() : Color.RED.darker());
        } else {
            setText("");
            setForeground(Color.BLACK);
        }

        return this;
    }
}
