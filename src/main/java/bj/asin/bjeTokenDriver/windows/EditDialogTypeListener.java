package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Changement de statut : la durée n'a pas de sens pour un site bloqué
 */
class EditDialogTypeListener implements ActionListener {

    final SitePermissionEditDialog dialog;

    EditDialogTypeListener(SitePermissionEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.durationBox.setEnabled(!"Bloqué".equals(dialog.statusBox.getSelectedItem()));
    }

}
