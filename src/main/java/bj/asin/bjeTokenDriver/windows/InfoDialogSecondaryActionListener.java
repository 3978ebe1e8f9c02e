package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InfoDialogSecondaryActionListener implements ActionListener {
    final InfoDialog infoDialog;
    InfoDialogSecondaryActionListener(final InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }


    /**
     * The secondary button maps to onAgree, and the event is passed on unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        this.infoDialog.onAgree(e);
    }
}
