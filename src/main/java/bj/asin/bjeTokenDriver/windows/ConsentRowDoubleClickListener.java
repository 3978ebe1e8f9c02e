/*
 * Opens editing of the selected permission when a row of the panel's table is double-clicked.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener pour double-clic sur une ligne
 */
class ConsentRowDoubleClickListener extends MouseAdapter {

    final ConsentManagementPanel consentManagementPanel;

    ConsentRowDoubleClickListener(final ConsentManagementPanel consentManagementPanel){
        this.consentManagementPanel = consentManagementPanel;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        // Only a click count of exactly 2 triggers editing, so single and triple clicks do
        // nothing; -1 means no row is selected.
        if (e.getClickCount() == 2) {
            final int selectedRow = this.consentManagementPanel.table.getSelectedRow();
            if (selectedRow != -1) {
                this.consentManagementPanel.editPermission(selectedRow);
            }
        }
    }
}
