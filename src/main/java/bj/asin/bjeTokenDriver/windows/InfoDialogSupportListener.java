package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InfoDialogSupportListener implements ActionListener {
    final InfoDialog infoDialog;
    InfoDialogSupportListener(final InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }

    /**
     * The support button maps to onContactSupport, and the event is passed on unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        this.infoDialog.onContactSupport(e);
    }
}
