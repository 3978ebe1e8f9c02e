/*
 * Treats closing the consent window as a decision by passing handleDecision a fixed reason, the
 * same method the timeout listener calls when time runs out.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener pour fermeture de la fenêtre
 */
class ConsentDialogCloseListener extends WindowAdapter {

    final ConsentDialog dialog;

    ConsentDialogCloseListener(ConsentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent _e) {
        dialog.handleDecision("Fermé par l'utilisateur");
    }

}
