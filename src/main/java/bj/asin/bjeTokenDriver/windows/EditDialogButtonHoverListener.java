/*
 * Mouse listener that brightens a button's background while the pointer is over it and puts back
 * the given base color when the pointer leaves.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Effet de survol pour les boutons du dialogue d'édition de permission
 */
class EditDialogButtonHoverListener extends MouseAdapter {

    final SitePermissionEditDialog dialog;
    final JButton button;
    final Color color;

    EditDialogButtonHoverListener(final SitePermissionEditDialog dialog, final JButton button, final Color color) {
        this.dialog = dialog;
        this.button = button;
        this.color = color;
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
        // Both handlers skip disabled buttons, so a disabled button never lights up and keeps
        // whatever background it already has.
        if (this.button.isEnabled()) {
            this.button.setBackground(this.color.brighter());
        }
    }

    @Override
    public void mouseExited(final MouseEvent e) {
        if (this.button.isEnabled()) {
            this.button.setBackground(this.color);
        }
    }
}
