package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InfoDialogAgreeListener implements ActionListener {
    final InfoDialog infoDialog;
    InfoDialogAgreeListener(final InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }


    /**
     * The "J'ai compris" button maps to onAgree, and the event is passed on unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        this.infoDialog.onAgree(e);
    }
}
