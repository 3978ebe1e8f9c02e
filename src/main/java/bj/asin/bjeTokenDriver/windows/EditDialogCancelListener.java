package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Bouton Annuler du dialogue d'édition de permission : ferme sans enregistrer
 */
class EditDialogCancelListener implements ActionListener {

    final SitePermissionEditDialog dialog;

    EditDialogCancelListener(SitePermissionEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }

}
