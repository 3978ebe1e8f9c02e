/*
 * Turns LocalDateTime cells into day/month/year hour:minute text and null cells into "Jamais",
 * then lets the default renderer paint the result.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Component;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer pour les dates - formatage plus lisible
 */
class DateTimeCellRenderer extends DefaultTableCellRenderer {
    /**
     * Fields are two digits and the clock runs to 24 hours, so quarter past two in the afternoon
     * shows as 14:15.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    @Override
    public Component getTableCellRendererComponent(
            final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        Object formattedValue = value;
        if (value != null && value instanceof LocalDateTime) {
            formattedValue = ((LocalDateTime) value).format(this.formatter);
        } else if (value == null) {
            formattedValue = "Jamais";
        }

        // Values of any other type reach the default renderer unchanged and are shown through its
        // usual text conversion.
        return super.getTableCellRendererComponent(table, formattedValue, isSelected, hasFocus, row, column);
    }
}
