/*
 * Lets only digit text into the about window's document, and enables the window's save button
 * whenever digit text is inserted or replaces a selection.
 */
package bj.asin.bjeTokenDriver.windows;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class DigitsOnlyDocumentFilter extends DocumentFilter {

    final AboutFrame frame;

    DigitsOnlyDocumentFilter(AboutFrame frame) {
        this.frame = frame;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // matches tests the whole string, so a paste such as 12a is dropped entirely and the save
        // button is left as it was.
        if (string.matches("\\d+")) { // Vérifie si l'entrée est numérique
            super.insertString(fb, offset, string, attr);
            this.frame.saveButton.setEnabled(true);  // Active le bouton valider
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (text.matches("\\d+")) { // Vérifie si l'entrée est numérique
            super.replace(fb, offset, length, text, attrs);
            this.frame.saveButton.setEnabled(true);  // Active le bouton valider
        }
    }

}
