/*
 * Gives buttons of the consent management panel a hover effect: on entry an enabled button takes a
 * brighter shade of the base colour, and on exit it returns to that base colour.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Effet de survol pour les boutons
 */
class ConsentManagementHoverListener extends MouseAdapter {

    final JButton button;
    final Color hoverColor;
    final ConsentManagementPanel consentManagementPanel;

    ConsentManagementHoverListener(final ConsentManagementPanel consentManagementPanel, final JButton button, final Color hoverColor){
        this.consentManagementPanel = consentManagementPanel;
        this.button = button;
        this.hoverColor = hoverColor;
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
        if (this.button.isEnabled()) {
            this.button.setBackground(this.hoverColor.brighter());
        }
    }

    @Override
    public void mouseExited(final MouseEvent e) {
        // The enabled check also applies on exit, so a button disabled while the mouse is over it
        // keeps the brighter shade after the mouse leaves.
        if (this.button.isEnabled()) {
            this.button.setBackground(this.hoverColor);
        }
    }
}
