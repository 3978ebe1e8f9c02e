package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InfoDialogPrimaryActionListener implements ActionListener {
    final InfoDialog infoDialog;
    InfoDialogPrimaryActionListener(final InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }

    /**
     * The primary button maps to onContactSupport, and the event is passed on unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        this.infoDialog.onContactSupport(e);
    }
}
