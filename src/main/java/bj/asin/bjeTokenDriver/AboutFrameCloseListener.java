/*
 * Clears the shared about-window reference when the user closes that window, so the next Settings
 * click builds a fresh one.
 */
package bj.asin.bjeTokenDriver;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class AboutFrameCloseListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
        BjEtokenDriverApplication.aboutFrame = null;
    }
}
