/*
 * Ends the current edit when the delete button is clicked; the table then reads the editor's
 * value, and that read is where the site deletion is confirmed and carried out.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CellEditorActionListener implements ActionListener {

    final ConsentConfigDialog dialog;
    final SiteDeleteCellEditor editor;

    CellEditorActionListener(SiteDeleteCellEditor editor, ConsentConfigDialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        editor.fireEditingStopped();
    }

}
