/*
 * Action listener that forwards each action event to the save method of the AboutFrame it was
 * built with.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutFrameSaveListener implements ActionListener {

    final AboutFrame frame;

    AboutFrameSaveListener(AboutFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes the event unchanged to the frame's saveSettings.
        frame.saveSettings(e);
    }

}
