package bj.asin.bjeTokenDriver.windows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener de fermeture de la fenêtre À propos
 */
class AboutFrameCloseListener extends WindowAdapter {

    final AboutFrame frame;

    AboutFrameCloseListener(AboutFrame frame) {
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Rien à faire à la fermeture
    }

}
