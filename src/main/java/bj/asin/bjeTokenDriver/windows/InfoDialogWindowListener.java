package bj.asin.bjeTokenDriver.windows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ignore la demande de fermeture par la croix
 */
class InfoDialogWindowListener extends WindowAdapter {

    final InfoDialog dialog;

    InfoDialogWindowListener(final InfoDialog dialog){
        this.dialog = dialog;
    }


    /**
     * Empty body: a close request from the title bar runs no handler code here.
     */
    @Override
    public void windowClosing(final WindowEvent e) {
        // Ne rien faire
    }
}
