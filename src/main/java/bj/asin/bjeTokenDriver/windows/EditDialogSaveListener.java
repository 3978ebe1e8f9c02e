/*
 * Action listener that passes each click on the save button to the dialog's save method; the
 * dialog is the only state it holds.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Bouton Enregistrer du dialogue d'édition de permission
 */
class EditDialogSaveListener implements ActionListener {

    final SitePermissionEditDialog dialog;

    EditDialogSaveListener(SitePermissionEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.save();
    }

}
